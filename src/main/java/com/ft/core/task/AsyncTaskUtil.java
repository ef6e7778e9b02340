/*
 * Runs AsyncTask instances on one shared pool of eight normal-priority threads instead of the
 * platform default executor. getInstance lazily builds the pool, execute submits tasks to it, and
 * stopWork shuts it down and drops the singleton, so the next getInstance call starts a fresh
 * pool.
 */
package com.ft.core.task;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncTaskUtil {

	private static AsyncTaskUtil sInstance;

	public static synchronized AsyncTaskUtil getInstance() {
		if (sInstance == null) {
			sInstance = new AsyncTaskUtil();
		}
		return sInstance;
	}

	private ExecutorService mService;

	private AsyncTaskUtil() {
		mService = Executors.newFixedThreadPool(8, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setName("aync_task");
				thread.setPriority(Thread.NORM_PRIORITY);
				return thread;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T> void execute(AsyncTask task, T... params) {
		if (task != null) {
			task.executeOnExecutor(mService, params);
		}
	}

	public void stopWork() {
		if (mService != null) {
			if (!mService.isShutdown() && !mService.isTerminated()) {
				// shutdownNow interrupts running tasks and discards queued ones.
				mService.shutdownNow();
			}
		}
		mService = null;
		sInstance = null;
	}

}
