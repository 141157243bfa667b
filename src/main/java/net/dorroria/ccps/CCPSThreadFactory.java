package net.dorroria.ccps;

import java.util.concurrent.ThreadFactory;

/**
 * Use a custom thread name to get better logging results. If errors are thrown it will show the
 * actual name of the ThreadFactory that generated the thread.
 *
 */
public final class CCPSThreadFactory implements ThreadFactory {

	private int threadNum = 0;
	private String threadName = null;
	
	public CCPSThreadFactory(String threadName) {
		this.threadName = threadName;
	}
	
	@Override
	public final synchronized Thread newThread(Runnable r) {
		// Threads are named "<threadName> 1", "<threadName> 2" and so on; a null name gives "null
		// 1".
		Thread t = new Thread(r, new StringBuilder(String.valueOf(threadName)).append(" ").append(++threadNum).toString());
		// Run these threads at the lowest priority
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

}
