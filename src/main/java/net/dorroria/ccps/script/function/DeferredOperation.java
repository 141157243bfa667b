/*
 * Runs a runnable once after a delay, keyed by an operation id. Scheduling the same id again
 * cancels the pending run and restarts the delay. Each schedule gets its own single-thread
 * executor, tracked in a shared map under the class lock.
 */
package net.dorroria.ccps.script.function;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;

public final class DeferredOperation {

	private static HashMap<String, ScheduledExecutorService> deferredOpeations = new HashMap<String, ScheduledExecutorService>();
	public static synchronized void runDeferredOperation(final String operationId, final long delay, final Runnable runnable) {
		if (deferredOpeations.containsKey(operationId)) {
			// Cancel the pending operation with the same id before rescheduling
			ScheduledExecutorService timer = deferredOpeations.remove(operationId);
			// shutdownNow drops the queued task and interrupts it if it is already running.
			timer.shutdownNow();
		}
		final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Deferred Operation: " + operationId));
		TimerTask task = new TimerTask() {
			@Override
			public final void run() {
				runnable.run();
				synchronized (DeferredOperation.class) {
					// The entry is removed only if it still belongs to this timer, so a newer
					// schedule for the same id is not lost. The put below runs under the same
					// lock, so even a zero delay finds its own entry here.
					if (deferredOpeations.get(operationId) == timer) {
						deferredOpeations.remove(operationId);
					}
				}
				timer.shutdown();
			}
		};
		timer.schedule(task, delay, TimeUnit.MILLISECONDS);
		deferredOpeations.put(operationId, timer);
	}
	
}
