package com.lorritor.crypto;

import android.util.Base64;

import com.lorritor.net.RequestData;
import com.lorritor.util.ApiUrls;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Signs a request body for the backend. A fresh salt derives the request key from the SDK key
 * (PBKDF2), the key signs the body (HMAC-SHA256), and key, iv and salt stay on the RequestData so
 * that PayloadDecryptor can open an encrypted answer.
 */
public class RequestSigner {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String sign(RequestData requestData) throws Exception {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        requestData.salt = salt;
        requestData.iv = iv;
        requestData.key = deriveKey(salt);
        JSONObject signed = new JSONObject();
        signed.put("data", requestData.body);
        signed.put("salt", encode(salt));
        signed.put("iv", encode(iv));
        signed.put("sign", encode(hmac(requestData.key, requestData.body)));
        return signed.toString();
    }

    public static byte[] deriveKey(byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(ApiUrls.sdkKey.toCharArray(), salt, 1000, 128);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    public static byte[] hmac(byte[] key, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(body.getBytes("UTF-8"));
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
