package com.fingerprint.device.sdk;

import android.os.Build;

import java.security.MessageDigest;

/**
 * Stand-in for the device-fingerprint SDK, which can't be had: the device id is a SHA-256 of the
 * device's own build properties, the access key an MD5 of that id and the build time.
 */
public class DeviceFingerprint {
    private static String deviceId;
    private static int errorCode;
    private static String errorMessage = "";

    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            try {
                deviceId = digest("SHA-256", Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
                        + "|" + Build.BOARD + "|" + Build.FINGERPRINT);
            } catch (Exception e) {
                errorCode = -1;
                errorMessage = String.valueOf(e.getMessage());
                return "";
            }
        }
        return deviceId;
    }

    public static String getAccessKey() {
        try {
            return digest("MD5", getDeviceId() + Build.TIME);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    private static String digest(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
