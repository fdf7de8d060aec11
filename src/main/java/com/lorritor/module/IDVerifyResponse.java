/*
 * Verification reply that adds a status and a grid photo string.
 */
package com.lorritor.module;

public class IDVerifyResponse extends BaseResponse {
	public String verify_status;
	/**
	 * 栅格照片，只有在is_get_grid_photo = 1时才能返回。
	 */
	public String grid_photo;
}
