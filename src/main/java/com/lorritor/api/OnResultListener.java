/*
 * Callback through which the SDK reports a result code and result string.
 */
package com.lorritor.api;

public interface OnResultListener {
    void onResult(int resultCode, String resultData);
}
