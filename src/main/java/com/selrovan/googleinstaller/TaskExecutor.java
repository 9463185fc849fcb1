/*
 * Runs a queue of tasks in order on a background thread and reports the start and the outcome to a
 * listener on the UI thread. Tasks are queued with addTask before execute is called.
 * doInBackground stops at the first task that throws and hands that throwable to onFinished, while
 * a null result means every task finished.
 */
package com.selrovan.googleinstaller;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

/**
 * 任务执行器
 */
public class TaskExecutor extends AsyncTask<Integer, Integer, Throwable> {
    /**
     * Becomes true once any task completes without throwing, even if a later task fails.
     */
    private boolean isExecuted = false;
    private ExecutorListener executorListener;
    private List<Task> tasks;

    public TaskExecutor(ExecutorListener executorListener) {
        this.executorListener = executorListener;
    }

    @Override
    protected void onPreExecute() {
        if (executorListener != null)
            executorListener.onStarted();
    }

    @Override
    protected Throwable doInBackground(Integer... params) {
        // An empty queue is reported as a failure, not as success.
        if (tasks == null || tasks.isEmpty())
            return new Throwable("没有任务可以执行");

        for (Task task : tasks) {
            try {
                task.onExecute();
                isExecuted = true;
            } catch (Throwable e) {
                return e;
            }
        }
        return null;
    }

    public boolean isExecuted() { return isExecuted; }

    @Override
    protected void onPostExecute(Throwable result) {
        if (executorListener != null)
            executorListener.onFinished(result);
    }

    /**
     * Null tasks are skipped; returns this so calls can be chained.
     */
    public synchronized TaskExecutor addTask(Task task) {
        if (task != null) {
            if (tasks == null) {
                tasks = new LinkedList<>();
            }
            tasks.add(task);
        }
        return this;
    }

    public interface ExecutorListener {
        void onStarted();
        void onFinished(Throwable result);
    }

    public interface Task {
        void onExecute() throws Throwable;
    }

    /**
     * Thrown by tasks to carry a readable failure message through doInBackground to the listener.
     */
    public static class ExecuteException extends Exception {
        private static final long serialVersionUID = 1L;

        public ExecuteException() {}
        public ExecuteException(String detailMessage, Throwable throwable) { super(detailMessage, throwable); }
        public ExecuteException(String detailMessage) { super(detailMessage); }
        public ExecuteException(Throwable throwable) { super(throwable); }
    }
}
