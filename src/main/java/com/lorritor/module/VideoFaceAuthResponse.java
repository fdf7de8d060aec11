/*
 * Extends BaseBean, inheriting its defaults, and adds an order id and auth results.
 */
package com.lorritor.module;

public class VideoFaceAuthResponse extends BaseBean{
    public String oid_authorder;
    public String be_idcard;
    public String result_auth;


}
