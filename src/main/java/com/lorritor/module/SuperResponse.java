/*
 * Extends IDResponse, adding an auth result and be_idcard to the card fields.
 */
package com.lorritor.module;

public class SuperResponse extends IDResponse {
    public String result_auth;
    public String be_idcard;
}
