package com.lorritor.module;

import com.lorritor.api.AuthBuilder;

import java.io.Serializable;

/**
 * 请求服务器的基类Bean ，所有请求的bean都要继承它
 */
public class BaseBean implements Serializable {

	public String user_id;

	/**
	 * auth_key and pub_key both take AuthBuilder.PUB_KEY when the bean is built; later changes to
	 * AuthBuilder do not reach beans already built.
	 */
	public String auth_key = AuthBuilder.PUB_KEY;

	/**
	 * no_order has no default, unlike the AuthBuilder-seeded fields.
	 */
	public String no_order;



    /**   以下是新协议 */

    // 加密公钥
    public String pub_key = AuthBuilder.PUB_KEY;



    // 套餐编码 package_code
    // 配置套餐编码来调用指定套餐
    public String package_code = AuthBuilder.PACKAGE_CODE;


    // 商户订单号 partner_order_id
    public String partner_order_id = AuthBuilder.PARTNER_ORDER_NUMBER;


    // 业务参数集 partner_info
    public String partner_info = AuthBuilder.INFO_ORDER;


    // 业务扩展相 extension_info
    public String extension_info = AuthBuilder.INFO_EXT;


    // 回调通知url notify_url
    public String notify_url = AuthBuilder.URL_NOTIFY;


    // 当前时间 sign_time
    public String sign_time = AuthBuilder.SIGN_TIME;


    // 签名 sign
    public String sign = AuthBuilder.SIGN;


    // 服务会话号 package_session_id
    public String package_session_id = AuthBuilder.PACKAGE_SESSION_ID;
    
}
