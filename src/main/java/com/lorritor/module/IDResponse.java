/*
 * Identity result carrying card text fields and three card or portrait photo strings.
 * SuperResponse extends it, so these fields also appear in its replies.
 */
package com.lorritor.module;

public class IDResponse extends BaseResponse{
	public String id_name;
	public String id_number;
	public String address;
	public String gender;
	public String birthday;
	public String nation;
	public String issuing_authority;
	public String validity_period;
	
	/**
	 * 身份证正面
	 */
	public String idcard_front_photo;
	/**
	 * 身份证反面
	 */
	public String idcard_back_photo;
	/**
	 * 肖像照
	 */
	public String idcard_portrait_photo;
	
	public String transcode;

}
