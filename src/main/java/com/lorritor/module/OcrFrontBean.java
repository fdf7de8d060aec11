/*
 * Front-side OCR request with base64 front and portrait photos, contact fields and two failure
 * counters defaulting to 0.
 */
package com.lorritor.module;

public class OcrFrontBean extends BaseBean{
	/**
	 * Base64编码 
	 */
	public String idcard_front_photo;
	/**
	 * Base64编码 
	 */
	public String idcard_portrait_photo;
	/**
	 * 手机号。老版本仅适用于白名单用户。
	 */
	public String mobile_number;
	/**
	 * 卡号，仅适用于白名单用户。
	 */
	public String bankcard_number;
	
	/**
	 * 表示前端SDK验证失败次数
	 */
	public int sdk_fail_times;
	
	/**
	 * OCR验证失败次数
	 */
	public int ocr_fail_times;
}
