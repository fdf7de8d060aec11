/*
 * Encrypts with an RSA public key and decrypts with the private key using PKCS#1 padding, with
 * ciphertext carried as Code.base64_encode output. Keys come in as Base64 strings or as PEM
 * streams, which readPem strips of their dash-marked header lines. getPublicKey and getPrivateKey
 * parse the keys on first use and cache them, the public key as X.509 and the private key as
 * PKCS#8. A missing or unparsable key, or any other failure, gives null.
 */
package com.evvemex.bsdk.crypt;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密
 */
public class Rsa {

    private String strPubKey;
    private String strPriKey;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * 构造方法
     *
     * @param strPublicKey  Base64公钥
     * @param strPrivateKey Base64私钥
     */
    public Rsa(String strPublicKey, String strPrivateKey) {
        this.strPubKey = strPublicKey;
        this.strPriKey = strPrivateKey;
    }

    /**
     * 构造方法
     *
     * @param pemPublicKey  PEM公钥
     * @param pemPrivateKey PEM私钥
     */
    public Rsa(InputStream pemPublicKey, InputStream pemPrivateKey) {
        // If the public stream throws, the private stream is never read and both strings stay
        // null, so encrypt and decrypt later return null.
        try {
            this.strPubKey = readPem(pemPublicKey);
            this.strPriKey = readPem(pemPrivateKey);
        } catch (Exception e) {
        }
    }

    /**
     * 加密方法
     *
     * @param plainText 铭文
     * @return 密文
     */
    public String encrypt(String plainText) {
        PublicKey key = getPublicKey();
        if (key == null) {
            return null;
        }
        try {
            // PKCS#1 padding allows at most the modulus size minus 11 bytes per call, e.g. 245
            // bytes for a 2048-bit key; longer text makes doFinal throw, and null is returned.
            byte[] data = doFinal(Cipher.ENCRYPT_MODE, key, plainText.getBytes("UTF-8"));
            if (data == null) {
                return null;
            }
            return Code.base64_encode(data);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 解密方法
     *
     * @param encryptBase64Text 密文
     * @return 铭文
     */
    public String decrypt(String encryptBase64Text) {
        PrivateKey key = getPrivateKey();
        if (key == null) {
            return null;
        }
        try {
            byte[] encryptData = Code.base64_decode(encryptBase64Text);
            byte[] data = doFinal(Cipher.DECRYPT_MODE, key, encryptData);
            if (data == null) {
                return null;
            }
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    //获取公钥
    private PublicKey getPublicKey() {
        if (publicKey != null) {
            return publicKey;
        }
        // A failed parse leaves publicKey null, so every later call parses the same string again.
        if (strPubKey == null) {
            return null;
        }
        try {
            // The newlines that readPem keeps between lines are skipped by the Android Base64
            // decoder.
            byte[] data = Base64.decode(strPubKey, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    //获取私钥
    private PrivateKey getPrivateKey() {
        if (privateKey != null) {
            return privateKey;
        }
        if (strPriKey == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(strPriKey, Base64.DEFAULT);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            privateKey = factory.generatePrivate(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    //执行加解密操作
    private byte[] doFinal(int cipherMode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(cipherMode, key);
        return cipher.doFinal(data);
    }

    //读取Pem
    private String readPem(InputStream cer) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(cer));
        String line = null;
        StringBuilder buffer = new StringBuilder();
        while ((line = br.readLine()) != null) {
            // Lines starting with a dash are the BEGIN and END markers; every other line is kept
            // with a newline added.
            if (line.startsWith("-")) {
                continue;
            }
            buffer.append(line).append('\n');
        }
        return buffer.toString();
    }
}
