/*
 * A singleton for the whole process that runs submitted tasks on a cached pool of daemon threads,
 * named thread-pool-0, thread-pool-1 and so on. The threads do not keep the JVM alive, and a new
 * thread starts whenever none is idle.
 */
package org.quademex.core.tool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private static final ThreadPool instance = new ThreadPool();

	private final ExecutorService executor = Executors
			.newCachedThreadPool(new ThreadFactoryBuilder()
					.setNameFormat("thread-pool-%d").setDaemon(true).build());

	public static ThreadPool getInstance() {
		return instance;
	}

	public void addTask(Runnable task) {
		executor.execute(task);
	}

}
