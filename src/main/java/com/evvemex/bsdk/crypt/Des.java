/*
 * Encrypts and decrypts text with DES in CBC mode with PKCS5 padding. Ciphertext is carried as
 * Code.hex_encode output, and any failure gives null.
 */
package com.evvemex.bsdk.crypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据加密标准，是一种常用的密钥加密标准，属于对称密钥加密。
 * 对称密钥加密，
 * 这种方式在加密和解密的时候使用同一个密钥；与公开密钥加密相对，公开密钥加密使用一对密钥来分别完成加密和解密的操作。
 */
public class Des {

    private IvParameterSpec iv;
    private SecretKey key;

    /**
     * 构造方法
     *
     * @param strKey 密钥 (8个字节长度)
     * @param strIv  向量(8个字节长度)
     */
    public Des(String strKey, String strIv) {
        // Key and IV are the strings' bytes in the default charset; DES needs 8 bytes for each,
        // and any other length makes init throw, which encrypt and decrypt turn into null.
        iv = new IvParameterSpec(strIv.getBytes());
        key = new SecretKeySpec(strKey.getBytes(), "DES");
    }

    /**
     * 加密
     *
     * @param plainText 铭文
     * @return 密文
     */
    public String encrypt(String plainText) {
        try {
            byte[] data = doFinal(Cipher.ENCRYPT_MODE, plainText.getBytes("UTF-8"));
            if (data == null) {
                return null;
            }
            return Code.hex_encode(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密
     *
     * @param encryptHexText 密文
     * @return 铭文
     */
    public String decrypt(String encryptHexText) {
        try {
            byte[] encryptData = Code.hex_decode(encryptHexText);
            byte[] data = doFinal(Cipher.DECRYPT_MODE, encryptData);
            if (data == null) {
                return null;
            }
            // The cipher strips the PKCS5 padding itself, so the text needs no trimming.
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] doFinal(int cipherMode, byte[] data) throws Exception {
        if (key != null && iv != null) {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(cipherMode, key, iv);
            return cipher.doFinal(data);
        }
        return null;
    }
}
