/*
 * Keeps the SDK's configuration for identity authentication in public static fields and starts
 * SuperActivity in one of several flow modes. The constructor sets the required credentials and
 * listener, setters fill in optional data, and an entry method such as ocrVerify or
 * livenessCompare checks the setup, stores its per-flow values, then launches the activity with a
 * mode string. The state is static, so every AuthBuilder instance shares it, and AuthPresenter
 * reads it on worker threads. The constructor clears the ID name, ID number, fail limit and
 * session id, so the setters must be called after it.
 */
package com.lorritor.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorritor.ui.SuperActivity;
import com.lorritor.util.ApiUrls;
import com.evvemex.bsdk.FVSdk;

public class AuthBuilder {
    /**
     * Each entry method below passes exactly one of these mode strings to
     * SuperActivity.createIntent to pick the flow.
     */
    public static final String MODE_OCR_VERIFY = "ocr_verify";//OCR识别+认证
    public static final String MODE_LIVENESS_COMPARE = "liveness_compare";//活体检测+人像比对
    public static final String MODE_OCR_LIVENESS = "MODE_OCR_LIVENESS";//OCR识别+活体检测+人像比对
    public static final String MODE_VERIFY_COMPARE = "VERIFY_COMPARE";//认证+人像比对
    public static final String MODE_VIDEO_AUTH = "video_auth";//视频认证
    public static final String MODE_IDENTIFY = "mode_identify";//单活体检测

    /**
     * AuthPresenter passes OPTION_VERIFY, OPTION_COMPARE and OPTION_VERIFY_SESSION_ID to
     * IView.optionBack so the view can tell which request a result belongs to.
     */
    public static final int OPTION_ERROR = -1;
    public static final int OPTION_OCR = 0;
    public static final int OPTION_VERIFY = 1;
    public static final int OPTION_LIVENESS = 2;
    public static final int OPTION_COMPARE = 3;
    public static final int OPTION_CONFIRM = 4;
    public static final int OPTION_VERIFY_SESSION_ID = 5;
    public static final int OPTION_VIDEO_AUTH = 6;
    public static final int OPTION_LIVENESS_SINGLE = 7;

    /**
     * Static, so the builder configured last wins, and values last across flows until something
     * overwrites them.
     */
    public static String PUB_KEY;
    public static String PRODUCT_TYPE;
    public static String SIGN_TIME;
    public static String SIGN;
    public static String OUT_ORDER_TIME;
    public static String PARTNER_ORDER_NUMBER;
    public static String ID_NAME;
    /**
     * Volatile makes a value written by setIDCard on the caller's thread visible to the worker
     * thread in AuthPresenter.idcardVerify.
     */
    public static volatile String ID_NO;
    public static String MOBILE_AUTH;
    public static String BANKCARD_NO;
    public static String INFO_EXT;

    public static String photo;
    public static String photoType;
    /**
     * Keep this non-null, because AuthPresenter.idcardVerify unboxes it in a conditional and would
     * throw on null.
     */
    public static Boolean NEED_GRIDIMAGE = true;//需要九宫格图
    public static String PACKAGE_SESSION_ID;

    public static boolean HANDLE_OCR = false;
    public static boolean SHOW_CONFIRM = true;

    public static Boolean LIVING_SINGLE = false;//是否单活体
    public static FVSdk.FVSafeMode FV_SAFE_MODE = FVSdk.FVSafeMode.FVSafeHighMode;//安全级别高

    public static String INFO_ORDER;
    public static String URL_NOTIFY = null;
    /**
     * Only 0 or 1 is stored through setVideoLevel; the default is 1.
     */
    public static int videoLevel = 1;
    public static boolean isVoiceEnable;
    public static String linkName;
    public static String link;
    public static String textForVideoProof;
    /**
     * Volatile; the constructor resets it to 20, and setMaxFailTimes stores any int without a
     * range check.
     */
    public static volatile int MAX_FAIL_TIMES = 20;
    public static String PACKAGE_CODE;


    /**
     * livenessCompare and verifyCompare set this to null after reporting an empty session id, so
     * later errors get no callback until a new builder is constructed.
     */
    public static OnResultListener mResultListener;

    public void setPackageCode(String packageCode) {
        PACKAGE_CODE = packageCode;
    }

    /**
     * 九宫格图在该字段为false的情况下可能为空
     *
     * @param needGridImage
     */
    public void setNeedGridImage(Boolean needGridImage) {
        NEED_GRIDIMAGE = needGridImage;
    }

    /**
     * 该用户的标识
     *
     * @param userId
     */
    public void setUserId(String userId) {
        AuthBuilder.USER_ID = userId;
    }

    public static String USER_ID;

    /**
     * SDK必要的配置项
     *
     * @param partnerOrderNumber
     * @param pubKey
     */
    public AuthBuilder(String partnerOrderNumber, String pubKey, String signTime, String sign, OnResultListener resultListener) {
        mResultListener = resultListener;
        PUB_KEY = pubKey;
        PARTNER_ORDER_NUMBER = partnerOrderNumber;
        SIGN_TIME = signTime;
        SIGN = sign;

        ID_NAME = null;
        ID_NO = null;

        MAX_FAIL_TIMES = 20;
        PACKAGE_SESSION_ID = null;
    }

    /**
     * Each of these URL getters passes a relative path to ApiUrls.buildUrl.
     */
    public static String getAuthUrl() {
        return ApiUrls.buildUrl("api/authkey");
    }

    public static String getWelcomeUrl() {
        return ApiUrls.buildUrl("api/authInviteCode");
    }

    public static String getQueryUrl() {
        return ApiUrls.buildUrl("api/orderauthquery");
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * Returns true at the first failed check, in this order: null context, empty PUB_KEY, then
     * empty order number, where "empty" means null or zero length. Only that failure is logged,
     * and callers return without calling the listener.
     */
    private boolean isInvalid(Context context) {
        if (context == null) {
            Log.e("AuthBuilder", "Context is null!!!");
            return true;
        }
        if (TextUtils.isEmpty(PUB_KEY)) {
            Log.e("AuthBuilder", "AuthBuilder not init!!!");
            return true;
        }
        if (TextUtils.isEmpty(PARTNER_ORDER_NUMBER)) {
            Log.e("AuthBuilder", "partnerOrderNumber not init!!!");
            return true;
        }
        return false;
    }

    /**
     * 需要验证的身份信息
     *
     * @param idName
     * @param idNo
     */
    public void setIDCard(String idName, String idNo) {
        ID_NAME = idName;
        ID_NO = idNo;
    }

    @Deprecated//方法已过时，请使用setMobileNumber
    public void setUserPhone(String userPhone) {
        MOBILE_AUTH = userPhone;
    }

    public void setMobileNumber(String userPhone) {
        MOBILE_AUTH = userPhone;
    }

    /**
     * 银行卡号
     *
     * @param bankcardNo
     */
    public void setBankcardNo(String bankcardNo) {
        BANKCARD_NO = bankcardNo;
    }

    /**
     * 附加信息
     *
     * @param infoExt
     */
    public void setExtensionInfo(String infoExt) {
        INFO_EXT = infoExt;
    }

    public void setOutOrderTime(String outOrderTime) {
        OUT_ORDER_TIME = outOrderTime;
    }

    /**
     * @param isHand OCR模式可手动识别
     */
    public void isHandOcr(boolean isHand) {
        HANDLE_OCR = isHand;
    }


    public void setPhoto(String photoUser) {
        photo = photoUser;
    }

    public void setInfoOrder(String infoOrder) {
        INFO_ORDER = infoOrder;
    }


    public void setDemoLink(String linkName, String link) {
        this.linkName = linkName;
        this.link = link;
    }

    /**
     * 是否单活体
     *
     * @param livingSingle
     */
    public void setLivingSingle(boolean livingSingle) {
        LIVING_SINGLE = livingSingle;
    }

    /**
     * 视频质检等级
     *
     * @param videoLevel 仅接受0或1，默认为1
     */
    public void setVideoLevel(int videoLevel) {
        // Values outside 0..1 are ignored and the old value stays; for example, setVideoLevel(2)
        // leaves it at 1.
        if (videoLevel >= 0 && videoLevel <= 1) {
            this.videoLevel = videoLevel;
        }
    }

    /**
     * @param maxFailTimes 最大失败次数，默认20
     */
    public void setMaxFailTimes(int maxFailTimes) {
        MAX_FAIL_TIMES = maxFailTimes;
    }


    /**
     * 视频认证所用文本
     *
     * @param textForVideoProof
     */
    public void setTextForVideoProof(String textForVideoProof) {
        this.textForVideoProof = textForVideoProof;
    }

    /**
     * 视频是否开启语音
     *
     * @param isVoiceEnable
     */
    public void setVoiceEnable(Boolean isVoiceEnable) {
        this.isVoiceEnable = isVoiceEnable;
    }


    /**
     * @param showConfirm 是否要展示拍完照的确认页面
     */
    public void isShowConfirm(boolean showConfirm) {
        SHOW_CONFIRM = showConfirm;
    }

    /**
     * 二代证识别+认证
     *
     * @param context
     * @param urlNotify 异步通知地址，如果不需要则传null
     */
    public void ocrVerify(Context context, String urlNotify) {
        // Stored even when null, so passing null clears a notify URL left by an earlier call.
        if (isInvalid(context)) return;
        URL_NOTIFY = urlNotify;
        Intent intent = SuperActivity.createIntent(context, MODE_OCR_VERIFY);
        context.startActivity(intent);
    }

    /**
     * 活体检测 + 人像比对
     *
     * @param context
     */
    public void livenessCompare(Context context, String packageSessionId) {
        if (isInvalid(context)) return;
        // A null or empty session id reports resultCode -1 with a ret_code 900015 JSON, drops the
        // listener and starts no activity.
        if (TextUtils.isEmpty(packageSessionId)) {
            if (mResultListener != null) {
                mResultListener.onResult(-1, "{\"ret_code\":\"900015\",\"ret_msg\":\"packageSessionId不能为空!\"}");
                mResultListener = null;
            }
            return;
        }
        PACKAGE_SESSION_ID = packageSessionId;
        // AuthPresenter.verifyPackageSessionId sends this product type to the server. It is set
        // here to "T" before the activity starts, and verifyCompare sets "S".
        PRODUCT_TYPE = "T";
        Intent intent = SuperActivity.createIntent(context, MODE_LIVENESS_COMPARE);
        context.startActivity(intent);
    }

    /**
     * 二代证OCR+活体检测+人像比对
     *
     * @param context
     * @param urlNotify 异步通知地址，如果不需要则传null
     */
    public void ocrLiveness(Context context, String urlNotify) {
        if (isInvalid(context)) return;
        URL_NOTIFY = urlNotify;
        Intent intent = SuperActivity.createIntent(context, MODE_OCR_LIVENESS);
        context.startActivity(intent);
    }

    /**
     * 认证+人像比对
     *
     * @param context
     */
    public void verifyCompare(Context context, String packageSessionId) {
        if (isInvalid(context)) return;
        if (TextUtils.isEmpty(packageSessionId)) {
            if (mResultListener != null) {
                mResultListener.onResult(-1, "{\"ret_code\":\"900015\",\"ret_msg\":\"packageSessionId不能为空!\"}");
                mResultListener = null;
            }
            return;
        }
        PACKAGE_SESSION_ID = packageSessionId;
        PRODUCT_TYPE = "S";
        Intent intent = SuperActivity.createIntent(context, MODE_VERIFY_COMPARE);
        context.startActivity(intent);
    }

    /**
     * 视频认证
     *
     * @param context
     * @param videoParameter
     */
    public void videoAuth(Context context, VideoParameter videoParameter) {
        // Unlike ocrVerify and the other entry methods above, this one launches without an
        // isInvalid check.
        Intent intent = SuperActivity.createIntent(context, MODE_VIDEO_AUTH);
        context.startActivity(intent);
    }

    /**
     * 单活体检测
     *
     * @param context
     * @param videoParameter
     */
    public void identifyLiving(Context context, VideoParameter videoParameter) {
        Intent intent = SuperActivity.createIntent(context, MODE_IDENTIFY);
        context.startActivity(intent);
    }
}
