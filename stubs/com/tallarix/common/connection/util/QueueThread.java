// Stand-in for the maker's common library: only the members the plug-in calls.
package com.tallarix.common.connection.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one after another, in the order given, on a worker thread of its own.
 */
public class QueueThread {

	private final ThreadPoolExecutor executor;
	private volatile boolean working;

	/**
	 * @param name the worker thread's name
	 * @param threads how many workers run the tasks
	 * @param daemon whether the workers are daemon threads
	 * @param idleMillis how long an idle worker waits for a task before it ends
	 */
	public QueueThread(String name, int threads, boolean daemon, int idleMillis) {
		executor = new ThreadPoolExecutor(threads, threads, idleMillis, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), task -> {
					Thread t = new Thread(task, name);
					t.setDaemon(daemon);
					return t;
				});
		executor.allowCoreThreadTimeOut(true);
	}

	public void invokeLater(Runnable task) {
		executor.execute(() -> {
			working = true;
			try {
				task.run();
			} finally {
				working = false;
			}
		});
	}

	/** @return true while a task runs */
	public boolean isWorking() {
		return working;
	}
}
