/*
 * Encrypts and decrypts text with AES in CBC mode without padding, using a key and IV taken once
 * from two strings. encrypt pads the UTF-8 bytes with zeros to a 16-byte multiple and returns
 * Code.hex_encode of the result. decrypt goes back through Code.hex_decode and trims the text. Any
 * failure gives null.
 */
package com.evvemex.bsdk.crypt;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 高级加密解密算法
 */
public class Aes {

    private IvParameterSpec iv;
    private SecretKey key;

    /**
     * 构造方法
     *
     * @param strKey 密钥
     * @param strIv  向量(16个字节长度)
     */
    public Aes(String strKey, String strIv) {
        // Key and IV are the strings' bytes in the default charset; AES needs a 16-byte IV and a
        // key of an AES key length, otherwise init throws and the callers return null.
        iv = new IvParameterSpec(strIv.getBytes());
        key = new SecretKeySpec(strKey.getBytes(), "AES");
    }

    /**
     * 加密
     *
     * @param plainText 铭文
     * @return 密文
     */
    public String encrypt(String plainText) {
        try {
            byte[] input = plainText.getBytes("UTF-8");
            // NoPadding 模式下按字节补零到16的整数倍
            int mod = input.length % 16;
            // Example: 20 bytes gives mod 4 and grows by 12 zero bytes to 32; an exact multiple of
            // 16 is left as is.
            if (mod > 0) {
                input = Arrays.copyOf(input, input.length + 16 - mod);
            }
            byte[] data = doFinal(Cipher.ENCRYPT_MODE, input);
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
            // trim drops the zero bytes added by encrypt, but also any leading or trailing
            // whitespace of the original text.
            return new String(data, "UTF-8").trim();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] doFinal(int cipherMode, byte[] data) throws Exception {
        if (key != null && iv != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(cipherMode, key, iv);
            return cipher.doFinal(data);
        }
        return null;
    }
}
