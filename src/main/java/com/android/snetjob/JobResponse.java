/*
 * Wraps the result of one JobRequest for the listener in one of three shapes, each chosen by its
 * constructor: a UTF-8 body parsed as JSON, raw bytes kept unparsed, or the exception that stopped
 * the exchange. Each shape copies the request ID and background flag from the request. The getters
 * then expose the flags and data for that shape and leave the rest at null or false.
 */
package com.android.snetjob;

import org.json.JSONException;
import org.json.JSONObject;

public class JobResponse {

    /**
     * After a string body, the result is either success with JSON data, or a server business code
     * with its message, or isEmpty with code "500" when the body is not a JSON object.
     */
    private boolean exception, isEmpty, isSuccess,backgroundRequest;
    private String rawBody, businessCode, businessMessage;

    private int requestID;
    private byte[] rawData;
    private Object businessData;
    private Exception exceptionObject;

    protected JobResponse(String str, BaseRequest request) {
        this.backgroundRequest = request.isBackgroundMode();
        this.requestID = request.getRequestID();
        this.rawBody = str;
        parse(str);
    }

    protected JobResponse(byte[] d, BaseRequest request) {
        this.backgroundRequest = request.isBackgroundMode();
        this.requestID = request.getRequestID();
        this.rawData = d;
        // Byte responses count as successful without any check of their content.
        this.isSuccess = true;
    }

    protected JobResponse(Exception e, BaseRequest request) {
        this.backgroundRequest = request.isBackgroundMode();
        this.requestID = request.getRequestID();
        this.exceptionObject = e;
        this.exception = true;
    }

    private void parse(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            // optString returns "" for a missing key. Any non-empty code, as in
            // {"code":"1001","message":"bad"}, is a business failure with no data; a missing or
            // empty code, as in {"faces":[]}, makes the whole object the data.
            String code = obj.optString("code");
            if (code != null && !"".equals(code)) {
                this.businessCode = code;
                this.businessMessage = obj.optString("message");
                return;
            }
            this.businessData = obj;
            this.isSuccess = true;
        } catch (JSONException je) {
            // Text that is not a JSON object, an empty body included, ends up here.
            this.isEmpty = true;
            this.businessCode = "500";
            this.businessMessage = "internal error";
        }
    }

    public boolean isBackgroundRequest(){
       return this.backgroundRequest;
    }

    public int getRequestID() {
        return this.requestID;
    }

    public byte[] getRawData() {
        return this.rawData;
    }

    public String getRawBody() {
        return this.rawBody;
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    public boolean isSuccess() {
        return this.isSuccess;
    }

    public boolean isException() {
        return this.exception;
    }

    public Exception getException() {
        return this.exceptionObject;
    }

    public String getBusinessCode() {
        return this.businessCode;
    }

    public String getBusinessMessage() {
        return this.businessMessage;
    }

    public JSONObject getBusinessData() {
        // The result is null for byte, exception and business-failure responses, since only a
        // successful parse stores data.
        if (this.businessData instanceof JSONObject) {
            return (JSONObject) this.businessData;
        }
        return null;
    }

}
