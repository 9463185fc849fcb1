/*
 * Runs a caller-built list of Task steps in order on a background thread, handing each the same
 * Context and ApkFile array, and reports the outcome to an InstanllListener on the UI thread.
 * Tasks are queued with the chainable addTask before execute. The first step that throws stops the
 * remaining steps, and its Throwable becomes the result passed to onFinishedInstanll; null means
 * every step completed.
 */
package com.selrovan.googleinstaller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

/**
 * 安装的异步线程，执行多个Task
 * 
 * 
 */
public class InstanllAsyncTask extends AsyncTask<Integer, Integer, Throwable> {

	private List<Task> tasks;

	private Context context;

	private ApkFile[] apkFiles;

	private InstanllListener installListener;

	/**
	 * 构造执行多个Task的AsyncTask
	 * 
	 * @param context
	 */
	public InstanllAsyncTask(Context context, ApkFile[] apkFiles, InstanllListener installListener) {
		this.context = context;
		this.apkFiles = apkFiles;
		this.installListener = installListener;
	}

	@Override
	protected void onPreExecute() {
		if (installListener != null)
			installListener.onStartInstanll();
	}

	@Override
	protected Throwable doInBackground(Integer... params) {
		// With no tasks added, a Throwable is returned instead of running anything, so the
		// listener still receives a failure.
		if (tasks == null || tasks.isEmpty())
			return new Throwable("\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b4\ufffd\ufffd");
		try {
			// Steps run in the order they were added, since addTask appends to a LinkedList.
			for (Task task : tasks) {
				task.onExecute(context, apkFiles);
			}
		} catch (Throwable e) {
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Throwable result) {
		if (installListener != null)
			installListener.onFinishedInstanll(result);
	}

	/**
	 * 添加线程任务
	 * 
	 * @param task
	 * @return
	 */
	public synchronized InstanllAsyncTask addTask(Task task) {
		// Null tasks are ignored, and the list is created on the first add; the method is
		// synchronized so concurrent adds do not race on that creation.
		if (task != null) {
			if (tasks == null)
				tasks = new LinkedList<Task>();
			tasks.add(task);
		}
		return this;
	}

	/**
	 * 设置安装的监听接口
	 */
	public void setExecuteListener(InstanllListener executeListener) {
		// Replaces the listener given to the constructor; onPostExecute reads the field at the
		// end, so the latest listener set before then is the one called.
		this.installListener = executeListener;
	}

	/**
	 * 安装线程任务
	 * 
	 * 
	 */
	public interface Task {

		/**
		 * 运行。
		 * 
		 * @param context
		 * @throws Throwable
		 */
		public void onExecute(Context context, ApkFile[] apkFiles) throws Throwable;

	}

	/**
	 * 安装的监听接口
	 * 
	 * 
	 */
	public interface InstanllListener {

		/**
		 * 执行的Task线程已结束
		 * 
		 * @param throwable
		 */
		void onFinishedInstanll(Throwable throwable);

		/**
		 * 执行的Task线程已开始
		 */
		void onStartInstanll();
	}
}
