/*
 * Holds the base addresses and SDK key of the remote service and builds full endpoint URLs from a
 * relative path, as used by DeviceInfo.buildRequest.
 */
package com.lorritor.util;

public class ApiUrls {
    private static String baseUrlHead = "https://";
    
    public static String idsafeBaseUrl = baseUrlHead +"auth.vendor.example/front/4.2/";
    
    public static String fingerprintBaseUrl = baseUrlHead +"fingerprint.vendor.example/front/4.0/";
    
    public static String sdkKey = "YOUR_SDK_KEY";
    
    public static String buildUrl(String url){
        // Adds "sdk/" unless the path starts with "api/", then appends "/platform/android"; e.g.
        // "video_upload" becomes the 4.2 base plus "sdk/video_upload/platform/android", which the
        // check below then moves to the 4.0 base.
        String apiUrl = idsafeBaseUrl + (url.startsWith("api/") ? "" : "sdk/") + url + "/platform/android";
        // video and living-face endpoints use the 4.0 API
        if (apiUrl.contains("video_upload")) {
            return apiUrl.replaceFirst("4.2", "4.0");
        }
        if (apiUrl.contains("video_faceauth")) {
            return apiUrl.replaceFirst("4.2", "4.0");
        }
        if (apiUrl.contains("livingfacerealauth")) {
            return apiUrl.replaceFirst("4.2", "4.0");
        }
        return apiUrl;
    }
}
