package com.lorritor.net;

import java.util.HashMap;
import java.util.Map;

/**
 * The product number sent as noProduct beside each transcode; an unknown transcode has none ("").
 */
public class TranscodeMapper {
    private static final Map<String, String> PRODUCTS = new HashMap<>();

    static {
        PRODUCTS.put("1021", "P1000");     // queryconfig
        PRODUCTS.put("1022", "P1001");     // update_ocr_info
        PRODUCTS.put("2014", "P1001");     // idcard_front_photo_ocr
        PRODUCTS.put("2015", "P1001");     // idcard_back_photo_ocr
        PRODUCTS.put("2016", "P1002");     // idcard_verify
        PRODUCTS.put("2017", "P1003");     // liveness
        PRODUCTS.put("2019", "P1004");     // face_compare
        PRODUCTS.put("2020", "P1005");     // verify_package_session_id
        PRODUCTS.put("F2001005", "P2001"); // video_faceauth, video_upload
        PRODUCTS.put("F2001003", "P2002"); // livingfacerealauth
    }

    public static String toProductNo(String transcode) {
        String product = PRODUCTS.get(transcode);
        return product == null ? "" : product;
    }
}
