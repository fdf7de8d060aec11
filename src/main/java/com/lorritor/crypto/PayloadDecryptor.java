package com.lorritor.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens an answer that comes as {"payload": ...}: Base64 of AES-GCM ciphertext under the request's
 * key and iv, with its salt as associated data.
 */
public class PayloadDecryptor {

    /**
     * Returns "" when the payload does not open, which BaseResponse reads as 900007.
     */
    public static String decrypt(String payload, byte[] key, byte[] iv, byte[] salt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(salt);
            return new String(cipher.doFinal(Base64.decode(payload, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
