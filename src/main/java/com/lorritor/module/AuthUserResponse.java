/*
 * Reply that adds a token, an id-check flag and a transcode to BaseResponse.
 */
package com.lorritor.module;

public class AuthUserResponse extends BaseResponse {
	public String token;
	public String flag_idcheck;  // 1表示一致 0为不一致
	public String transcode;
}
