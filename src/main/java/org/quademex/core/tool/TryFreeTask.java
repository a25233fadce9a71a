/*
 * Base class for pool tasks: subclasses put their work in call, and run logs any Throwable, Errors
 * included, instead of letting it escape the worker thread.
 */
package org.quademex.core.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行任务，记录而不抛出异常
 * 
 */
public abstract class TryFreeTask implements Runnable {

	private static final Logger logger = LoggerFactory
			.getLogger(TryFreeTask.class);

	@Override
	public void run() {
		try {
			call();
		} catch (Throwable e) {
			logger.error("task failed", e);
		}
	}

	protected abstract void call() throws Exception;

}
