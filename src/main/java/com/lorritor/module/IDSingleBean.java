/*
 * Single-side card request; side_card picks the front (0) or the back (1).
 */
package com.lorritor.module;

public class IDSingleBean extends BaseBean {
	/**
	 * 调用方订单号
	 */
	public String oid_authorder;
	public String photo_card;
	/**
	 * 标识证件照片正反面（0-正面；1-反面）
	 */
	public String side_card;
	public String photo_get;
}
