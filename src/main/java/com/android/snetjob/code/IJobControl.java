/*
 * Contract for scheduling BaseJob instances: queued at the head or tail, freeing a slot, or
 * submitted for a Future result.
 */
package com.android.snetjob.code;

import java.util.concurrent.Future;

public interface IJobControl {
    public void addJobToHead(BaseJob job);
    public void addJobToTail(BaseJob job);
    public void recycleConcurrency();
    public Future<Boolean> submit(BaseJob job);
}
