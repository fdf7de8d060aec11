/*
 * Liveness request that bundles living and action photos with timings, identity, order and
 * callback fields, a token and authorized-partner data.
 */
package com.lorritor.module;

/**
 *  对于动作中图片
 *  做了定义
 *   
 */
public class SuperSingleLiveBean extends BaseBean {
    public String photo_living;
    public String second_living;
    /**
     * 延时
     */
    public String timer_living; 
    
    public String timer_active;
    
    public String photo_active;
    
    public String info_order;
    
    public String info_ext;
    /**
     * 身份证号
     */
    public String id_no;
    public String id_name;
    
    /**
     * 发送给后台验证的回调接口
     */
    public String url_notify;
    
    public String flag_grid;
    
    public String flag_oper;

    public String bankcard_no;
    
    public String mobile_auth;
    /**
     * 活体照片
     */
    public String photo_user;
    
    /**
     * 反验token
     */
    public String token;

    public String authorized_partner_order_id; //授权合作方订单号
    public String authorized_photo; //授权照片
    /**
     * An int, so it is 0 when the caller doesn't set it, unlike the null default of the String
     * fields.
     */
    public int authorized_photo_type; //授权照片类型
}
