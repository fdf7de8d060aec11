/*
 * Server reply that adds an auth_key field to BaseResponse's code and message.
 */
package com.lorritor.module;

public class AuthKeyResponse extends BaseResponse {
	public String auth_key;
}
