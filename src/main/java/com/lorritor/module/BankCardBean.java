/*
 * Bank card request that adds a token, a base64 card photo and order info.
 */
package com.lorritor.module;

/**
 * 银行卡验证
 */
public class BankCardBean extends BaseBean {
	// 反验token
	public String token;	
	// 图片base64编码
	public String photo_bankcard;
	public String info_order;
}
