package com.lorritor.module;

public class VerifySessionIdBean extends BaseBean {
    public String product_type;
}
