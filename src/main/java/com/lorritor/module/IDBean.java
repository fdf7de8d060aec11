/*
 * Identity request that extends BaseBean with contact, card, order and photo strings plus three
 * failure counters. The int counters start at 0 when unset, while the string fields start null.
 */
package com.lorritor.module;

/**
 * Inherits BaseBean's field defaults, which come from AuthBuilder.
 */
public class IDBean extends BaseBean {
	/**
	 * 手机号。老版本仅适用于白名单用户。
	 */
	public String mobile_auth;
	
	/**
	 * 卡号，仅适用于白名单用户。
	 */
	public String bankcard_no;
	
	/**
	 * 业务订单id
	 */
	public String oid_authorder;
	/**
	 * 业务参数
	 */
	public String info_order;
	/**
	 * 交易类型
	 */
	public String type_order;
	/**
	 * 扩展字段
	 */
	public String info_ext;
	/**
	 * 合体sdk身份证信息
	 */
	public String front_card;
	/**
	 * 合体sdk身份证信息
	 */
	public String back_card;
	/**
	 * 合体sdk人脸图片
	 */
	public String photo_get;
	/**
	 * 反验结果回调url
	 */
	public String url_notify;

	/**
	 * 反验token
	 */
	public String token;
	
	/**
	 * 表示前端SDK验证失败次数
	 */
	public int numsdk_frontfail;
	
	/**
	 * 正面OCR验证失败次数
	 */
	public int numocr_frontfail;
	
	/**
	 * 反面OCR验证失败次数
	 */
	public int numocr_backfail;

}
