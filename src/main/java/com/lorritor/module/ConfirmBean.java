/*
 * Request that adds a name, an id number and a token to BaseBean's defaults.
 */
package com.lorritor.module;

public class ConfirmBean extends BaseBean{
	public String id_name;
	public String id_no;
	// 反验token
	public String token;
}
