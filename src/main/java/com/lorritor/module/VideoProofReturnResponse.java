package com.lorritor.module;

/**
 * What the video upload answers, with the face comparison's result_auth and be_idcard added.
 */
public class VideoProofReturnResponse {
    public String ret_code;
    public String ret_msg;
    public String result_auth;
    public String be_idcard;
}
