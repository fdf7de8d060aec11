package com.lorritor.module;

/**
 * Carries idsafe_order_id, matching BaseResponse.getIdsafeOrderId(), alongside the inherited
 * partner_order_id.
 */
public class VideoUploadBean extends BaseBean{
    /**
     * 照片base64
     */
    public String photo_living;
    //视频Base64
    public String video;
    //视频校验结果
    public String result_auth;
    //活体校验结果
    public String be_idcard;
    //订单信息JSON
    public String info_order;
    //url通知
    public String url_notify;
    //交易日期
    public String dt_order;
    //第三方业务单号
    public String oid_authorder;
    //视频说出的字符
    public String video_text;
    //服务端订单号
    public String idsafe_order_id;


}
