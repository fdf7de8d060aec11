package com.lorritor.stubs;

import com.android.snetjob.JobRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the facebsdk library's face-cloud address: the face-cloud stand-in's address, from
 * the system property facecloud.url that StandInServer sets, followed by the request ID.
 */
@Implements(JobRequest.class)
public class ShadowJobRequest {
    @RealObject
    private JobRequest real;

    @Implementation
    protected String nativeUrl() {
        return System.getProperty("facecloud.url") + real.getRequestID();
    }
}
