/*
 * Liveness request that adds living and action photos, timings, a fail count and an action
 * history.
 */
package com.lorritor.module;

public class SuperBean extends BaseBean {
    public String living_photo;
    public String expend_time;//耗时
    public String fail_times;
    public String timer_active;
    public String photo_active;
    
    public String action_history;
    public String action_photo;
}
