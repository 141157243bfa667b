/*
 * Task that runs executeTask on its own single-thread scheduler, either once or repeatedly with a
 * fixed delay between runs. The period is also used as the initial delay. run cancels any pending
 * schedule before making a new one, suspend cancels without stopping the scheduler, and clear
 * shuts the scheduler down so the next run creates a fresh one.
 */
package net.dorroria.ccps.tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public abstract class RepeatingTask extends Task {

	private static final Logger LOG = LoggerFactory.IMPL;
	
	private long period;
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> scheduledFuture;

	public RepeatingTask(String id, long period) {
		super(id);
		this.period = period;
	}

	public abstract void executeTask();

	@Override
	public final void run() {
		// Both values come from period. A negative period clears the scheduler instead of
		// scheduling, and zero runs the task once at once; 5000 first runs after 5 s and then 5 s
		// after each run ends.
		final long currentPeriod = period;
		final long initialDelay = period;
		
		synchronized (this) {
			if (scheduledFuture != null) {
				// cancel(false) lets a run already in progress finish and only drops future runs.
				scheduledFuture.cancel(false);
			}

			if (currentPeriod < 0 && initialDelay < 0) {
				clear();
				
			} else {
				LOG.debug(RepeatingTask.class, "Running " + id + " (Period: " + currentPeriod + ")");
				
				if (scheduler == null) {
					scheduler = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Repeating Task: " + id));
				}
				
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							executeTask();
							
						} catch (Exception e) {
							// Catching here matters because a scheduled executor silently stops
							// all later repetitions once a periodic task throws.
							LOG.errorShowAlert(RepeatingTask.class, "RepeatingTask failed to run a task: ", e);
						}
					}
				};
				
				// A non-positive period runs the task only once
				if (currentPeriod <= 0) {
					scheduledFuture = scheduler.schedule(runnable, initialDelay < 0 ? 0 : initialDelay, TimeUnit.MILLISECONDS);
				} else {
					scheduledFuture = scheduler.scheduleWithFixedDelay(runnable, initialDelay, currentPeriod, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	@Override
	public final void suspend() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(false);
			scheduledFuture = null;
		}
	}

	@Override
	public void clear() {
		if (scheduler != null) {
			// shutdown lets queued work finish; nulling the field makes the next run build a new
			// scheduler.
			scheduler.shutdown();
			scheduler = null;
		}
	}
}
