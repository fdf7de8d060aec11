/*
 * Base class for work units that run either through JobControl's queued path, via run(), or
 * through its future pool, via call(); subclasses supply doWork().
 */
package com.android.snetjob.code;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Thread && Callable job
 */
public abstract class BaseJob implements Runnable, Callable<Boolean> {
    protected final static String USER_AGENT = "Android facevisa/1.0";
    protected int requestID;
    protected volatile boolean isCancel = false;

    /**
     * Flags the job and removes it from JobControl's pending queue; a job that is already
     * executing keeps going unless doWork checks isCancel.
     */
    public synchronized void cancel() {
        isCancel = true;
        JobControl.instance().removeTask(this);
    }

    @Override
    public Boolean call() throws Exception {
        try {
            doWork();
            return true;
        } catch (Exception e) {
            Log.e("BaseJob", e.toString());
        }
        return false;
    }

    @Override
    public void run() {
        try {
            if (!isCancel) {
                doWork();
            }
        } catch (Exception e) {
            Log.e("BaseJob", e.toString());
        }
        // Runs even after cancellation or an exception, so the slot this job held passes to the
        // next queued job or is released.
        JobControl.instance().recycleConcurrency();
    }

    protected abstract void doWork() throws Exception;
}
