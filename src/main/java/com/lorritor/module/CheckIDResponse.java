/*
 * Reply that adds only a token to BaseResponse's result fields.
 */
package com.lorritor.module;

public class CheckIDResponse extends BaseResponse {
	public String token;
}
