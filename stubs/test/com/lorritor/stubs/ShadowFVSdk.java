package com.lorritor.stubs;

import com.evvemex.bsdk.FVSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the facebsdk library's licence check: it always refuses the key.
 */
@Implements(FVSdk.class)
public class ShadowFVSdk {
    @Implementation
    protected boolean loadAppInfo(String appinfo) {
        return false;
    }
}
