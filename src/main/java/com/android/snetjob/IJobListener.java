/*
 * Callback that receives a request's JobResponse, carrying a body or an exception.
 */
package com.android.snetjob;

public interface IJobListener {

    public abstract void onResponse(JobResponse response);

}
