/*
 * Holds the customer input for video authentication, either a bitmap or a linked order id, in a
 * static singleton created on first use. The Bitmap and String getInstance overloads each set one
 * input and clear the other. setCustomerBitmap64 decodes base64 and replaces the error JSON when
 * decoding fails. recyle frees the bitmap and drops the singleton, and isNull reports whether any
 * input is present.
 */
package com.lorritor.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.lorritor.util.CacheUtil;

/**
 * 视频认证所需的客户验证资源
 */

public class VideoParameter {
    private Bitmap customerBitmap;

    /**
     * getPhoteType maps null here to NORMAL.
     */
    private PhotoType photeType;

    private String linkOrderid;


    /**
     * getErrorMsg returns this default until a failed base64 decode replaces it.
     */
    private String errorMsg = "{\"ret_code\":\"900003\",\"ret_msg\":\"订单号为空，需要先进行OCR\"}";

    public static VideoParameter instance;

    /**
     * Creates the instance lazily without synchronization; later calls return the same object.
     */
    public static VideoParameter getInstance() {
        if (null == instance) {
            instance = new VideoParameter();
        }
        return instance;
    }

    public static VideoParameter getInstance(Bitmap customerBitmap) {
        if (null == instance) {
            instance = new VideoParameter();
        }
        // Setting the bitmap clears the order id; for example, getInstance(bmp) after
        // getInstance("A1") leaves linkOrderid null.
        instance.setCustomerBitmap(customerBitmap);
        instance.setLinkOrderid(null);
        return instance;
    }


    public static VideoParameter getInstance(String linkOrderid) {
        if (null == instance) {
            instance = new VideoParameter();
        }
        instance.setCustomerBitmap(null);
        instance.setLinkOrderid(linkOrderid);
        return instance;
    }


    public PhotoType getPhoteType() {
        return photeType == null ? PhotoType.NORMAL : photeType;
    }

    public void setPhoteType(PhotoType photeType) {
        this.photeType = photeType;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private VideoParameter() {
    }

    public Bitmap getCustomerBitmap() {
        return customerBitmap;
    }

    public void setCustomerBitmap(Bitmap customerBitmap) {
        this.customerBitmap = customerBitmap;
    }

    /**
     * A null decode result and a thrown exception both store the same error JSON and keep the
     * previous bitmap. A later successful decode does not reset errorMsg.
     */
    public void setCustomerBitmap64(String customerBitmap64) {
        try {
            Bitmap tempBitmap = CacheUtil.base64ToBitmap(customerBitmap64);
            if (null == tempBitmap) {
                setErrorMsg("{\"ret_code\":\"900016\",\"ret_msg\":\"base64格式错误！\"}");
            } else {
                setCustomerBitmap(tempBitmap);
            }
        } catch (Exception e) {
            setErrorMsg("{\"ret_code\":\"900016\",\"ret_msg\":\"base64格式错误！\"}");
            // Appending "" turns a null exception message into the string "null".
            Log.e("setCustomerBitmap64", e.getMessage() + "");
            e.printStackTrace();
        }
    }

    private void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getLinkOrderid() {
        return linkOrderid;
    }

    public void setLinkOrderid(String linkOrderid) {
        this.linkOrderid = linkOrderid;
    }

    public String getErrorMsg() {
        return errorMsg;

    }

    /**
     * 回收变量，release变量实例
     */
    public static void recyle() {
        if (null != instance) {
            instance.setLinkOrderid(null);
            Bitmap bitmap = instance.getCustomerBitmap();
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            instance.setLinkOrderid(null);
            instance = null;
        }
    }

    /**
     * Returns true when no instance exists or when both the bitmap and the order id are null.
     */
    public static Boolean isNull() {
        if (null != instance && (instance.getCustomerBitmap() != null || instance.getLinkOrderid() != null))
            return false;
        return true;
    }

    /**
     * getType gives the numeric code: 0 for NORMAL, 1 for GRIDE.
     */
    public enum PhotoType {
        NORMAL(0), GRIDE(1);

        private int type;

        PhotoType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
