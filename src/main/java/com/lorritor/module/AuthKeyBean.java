/*
 * Standalone request holder carrying one public field; it doesn't extend BaseBean.
 */
package com.lorritor.module;

public class AuthKeyBean {
	/**
	 * 商户订单号
	 */
	public String oid_partner;

}
