/*
 * Keeps a process-wide list of started AsyncTasks so that cancelAll can cancel them all at once.
 */
package com.lorritor.net;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class TaskManager {
    private ArrayList<AsyncTask> tasks = new ArrayList<>();
    private static TaskManager instance = new TaskManager();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return instance;
    }

    public void addTask(AsyncTask task) {
        this.tasks.add(task);
        Log.d("addAsyncTask", task.toString());
    }

    public void cancelAll() {
        for (AsyncTask task : this.tasks) {
            Log.d("cancelAll", task.toString());
            // Passing true lets a running task's thread be interrupted, not just stops tasks that
            // have not started.
            task.cancel(true);
        }
        // Clearing the list drops the references, so the same tasks are not cancelled again by a
        // later call.
        tasks.clear();
    }
}
