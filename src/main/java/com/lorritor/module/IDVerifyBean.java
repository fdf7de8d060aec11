/*
 * Request that checks a name against an id number.
 */
package com.lorritor.module;

public class IDVerifyBean extends BaseBean {
	/**
	 * 表示需要栅格照
	 */
	public final String NEED = "1";
	/**
	 * is_get_grid_photo defaults to NEED ("1"), which asks for a grid photo unless changed to
	 * this.
	 */
	public final String NO_NEED = "0";

	public String id_name;
	public String id_number;

	/**
	 * 手机号，默认传空即可
	 */
	public String mobile_number;

	/**
	 * 是否获取栅格照； 1:使用； 0:不使用
	 */
	public String is_get_grid_photo = NEED;
	/**
	 * 卡号
	 */
	public String bankcard_number;
}
