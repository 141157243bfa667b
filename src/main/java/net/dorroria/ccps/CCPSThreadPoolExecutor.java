package net.dorroria.ccps;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simplifies the process of plugging in a ThreadPoolExecutor that allow for a limited number of
 * threads to be used.
 *
 */
public final class CCPSThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Create a new thread pool with a fixed number of threads.
	 * 
	 * @param threadName used when logging to provide a friendly name when this thread fails
	 * @param maxThreads max number of threads to allow
	 * @param timeout keep-alive time of idle threads
	 * @param timeoutUnit unit of the timeout
	 * @param q blocking queue to hold runnables
	 */
	public CCPSThreadPoolExecutor(String threadName, int maxThreads, long timeout, TimeUnit timeoutUnit, BlockingQueue<Runnable> q) {
		// Core and maximum sizes are equal, so the pool runs up to maxThreads threads; the
		// keep-alive only applies if core threads are allowed to time out.
		super(maxThreads, maxThreads, timeout, timeoutUnit, q, new CCPSThreadFactory(threadName));
	}
}
