/*
 * Schedules BaseJob work through a singleton. addJobToHead and addJobToTail start a job at once
 * while fewer than maxConcurrency are running; otherwise they queue it in mTasks. Each job's run()
 * ends by calling recycleConcurrency, which starts the next queued job or frees the slot. submit
 * bypasses that queue and counter and runs the job's call() on a separate four-thread pool. All
 * queue and counter changes happen under the mTasks lock.
 */
package com.android.snetjob.code;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class JobControl implements IJobControl {
    /**
     * Number of queued-path jobs handed to executorService and not yet finished; it stays at or
     * below maxConcurrency.
     */
    private int concurrency = 0;
    private final LinkedList<BaseJob> mTasks = new LinkedList<>();

    private ExecutorService executorService = null;
    private ExecutorService futureService = null;
    private int maxConcurrency = 1;
    private static JobControl inst = null;

    public static synchronized JobControl instance() {
        if (inst == null) {
            inst = new JobControl();
        }
        return inst;
    }

    private JobControl() {
        executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("core-jobs-exc");
                return thread;
            }
        });

        futureService = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("core-jobs-ftr");
                return thread;
            }
        });
    }

    public void removeTask(BaseJob job) {
        synchronized (mTasks) {
            mTasks.remove(job);
        }
    }

    public void removeTask(int requestID) {
        synchronized (mTasks) {
            BaseJob job = findBaseJob(requestID);
            if (job != null)
                mTasks.remove(job);
        }
    }

    @Override
    public void addJobToHead(BaseJob job) {
        synchronized (mTasks) {
            // Example with maxConcurrency 1: job A starts and concurrency becomes 1; job B, added
            // next, goes into mTasks and waits until A recycles its slot.
            if (concurrency < maxConcurrency) {
                concurrency++;
                executorService.execute(job); //Start Job
            } else {
                //add job to head
                mTasks.addFirst(job);
            }
        }
    }

    @Override
    public void addJobToTail(BaseJob job) {
        synchronized (mTasks) {
            if (concurrency < maxConcurrency) {
                concurrency++;
                executorService.execute(job); //Start Job
            } else {
                //add job to tail
                mTasks.addLast(job);
            }
        }
    }

    @Override
    public void recycleConcurrency() {
        synchronized (mTasks) {
            // The slot passes straight to the next job without changing concurrency; the count
            // drops only when mTasks is empty, e.g. from 1 to 0 after the last job ends.
            BaseJob job = mTasks.pollFirst();
            if (job != null)
                executorService.execute(job); //Start Job
            else
                concurrency--;
        }
    }

    @Override
    public Future<Boolean> submit(BaseJob job) {
        // The cast selects the Callable overload, since BaseJob is also a Runnable, so the Future
        // yields call()'s true or false result.
        return futureService.submit((Callable<Boolean>) job);
    }

    /**
     * Callers must hold the mTasks lock; it returns the first queued job with a matching
     * requestID, or null.
     */
    private BaseJob findBaseJob(int requestID) {
        BaseJob job = null;
        int count = mTasks.size();
        for (int i = 0; i < count; i++) {
            job = mTasks.get(i);
            if (job.requestID == requestID)
                return job;
        }
        return null;
    }

}
