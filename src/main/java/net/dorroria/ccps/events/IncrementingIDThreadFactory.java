/*
 * Names each thread with the prefix plus a counter that starts at 1, e.g. "EventManager-1"; the
 * atomic counter keeps the numbers unique across threads.
 */
package net.dorroria.ccps.events;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class IncrementingIDThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger seq;

	public IncrementingIDThreadFactory(String prefix) {
		this.prefix = prefix;
		seq = new AtomicInteger(0);
	}

	@Override
	public final Thread newThread(Runnable r) {
		return new Thread(r, prefix + seq.addAndGet(1));
	}
}
