/*
 * Video face request: a base64 living photo plus the authorized partner order and photo.
 */
package com.lorritor.module;

public class VideoFaceAuthBean extends BaseBean{
    /**
     * 照片base64
     */
    public String photo_living;
    public String authorized_partner_order_id;//授权合作方订单号
    public String authorized_photo_living;//授权照片

}
