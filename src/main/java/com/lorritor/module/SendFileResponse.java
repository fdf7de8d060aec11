/*
 * Upload reply that adds just the returned file name.
 */
package com.lorritor.module;

public class SendFileResponse extends BaseResponse {
    // 文件名
    public String filename;
    
}
