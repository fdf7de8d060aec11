/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and returns them as
 * Code.hex_encode output; any exception gives an empty string, not null.
 */
package com.evvemex.bsdk.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5 信息摘要算法（英语：MD5 Message-Digest Algorithm），缩写为MD5，
 * 哈希算法的一种，又译作消息摘要算法、哈希算法、散列算法。
 * MD5译码系列，是把铭文转成单向不可解密的密文。
 */
public class Md5 {

    /**
     * MD5加密
     *
     * @param plainText 铭文
     * @return 密文 (十六进位字元)
     */
    public static String encrypt(String plainText) {
        byte[] hash;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(plainText.getBytes("UTF-8"));
            hash = md.digest();
        } catch (Exception e) {
            return "";
        }
        return Code.hex_encode(hash);
    }

    /**
     * 加密文件
     *
     * @param file 文件 (每次读取1024字元进行计算，最后会关闭档案)
     * @return 密文
     */
    public static String encryptFile(File file) {
        byte[] hash;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            // The file is read in 1024-byte chunks until read returns 0 or -1.
            FileInputStream is = new FileInputStream(file);
            byte[] data = new byte[1024];
            int len;
            while (true) {
                len = is.read(data);
                if (len < 1) break;
                // Only the len bytes actually read go into the digest, so stale bytes left in the
                // buffer after a short last read are not counted.
                md.update(data, 0, len);
            }
            is.close();
            hash = md.digest();
        } catch (Exception e) {
            return "";
        }
        return Code.hex_encode(hash);
    }
}
