/*
 * Collects per-key timing totals in a shared map of DebugTime records and logs them while enabled,
 * through one lazily created instance. Enabling creates a fresh map and a one-thread scheduler
 * that logs every key's figures every 30 seconds. Disabling stops the scheduler and logs a final
 * list sorted by total time. Printing locks the map, and each printed entry is zeroed, so the next
 * report covers only time gathered since.
 */
package net.dorroria.ccps.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class DebugTimer {
	private static final Logger LOG = LoggerFactory.IMPL;
	private static DebugTimer instance = null;

	private Map<String, DebugTime> functionResults = null;
	private ScheduledExecutorService timer = null;
	private boolean enabled = false;

	static {
		// At class load the timer is off; with no scheduler yet, this only sets the flag and
		// prints nothing.
		getInstance().setEnabled(false);
	}

	private DebugTimer() {}

	@ScriptCallable
	public static DebugTimer getInstance() {
		if (instance == null) {
			instance = new DebugTimer();
		}

		return instance;
	}

	@ScriptCallable
	public void setEnabled(final boolean value) {
		// Only a switch from off to on builds a new map and scheduler; calling with true again
		// keeps both.
		if (value && !this.enabled) {
			functionResults = new LinkedHashMap<String, DebugTime>();
			timer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Debug Timer"));
			timer.scheduleWithFixedDelay(new Runnable() {
				@Override
				public final void run() {
					printResults(false);
				}
			}, 0, 30000, TimeUnit.MILLISECONDS);
		}

		if (!value && timer != null) {
			timer.shutdownNow();
			timer = null;

			printResults(true);
		}

		this.enabled = value;
	}

	// Loop though the list of times and print total and average times for key.
	private void printResults(boolean printTotal) {

		synchronized (functionResults) {
			if (printTotal) {

				final ArrayList<Map.Entry<String, DebugTime>> list = new ArrayList<Map.Entry<String, DebugTime>>(
						functionResults.entrySet());
				Collections.sort(list, new Comparator<Object>() {
					@Override
					public final int compare(final Object o1, final Object o2) {

						final Map.Entry<String, DebugTime> e1 = (Map.Entry<String, DebugTime>) o1;
						final Map.Entry<String, DebugTime> e2 = (Map.Entry<String, DebugTime>) o2;

						// Sorting compares e2 to e1, so totals of 5,000,000 and 2,000,000 print
						// the larger first.
						return new Long(e2.getValue().totalTime).compareTo(new Long(e1.getValue().totalTime));
					}
				});

				long totalTime = 0;
				for (final Map.Entry<String, DebugTime> entry : list) {
					// The total is added before printDebugTime zeroes the entry; swapping these
					// two lines would sum zeros.
					totalTime += entry.getValue().totalTime;
					printDebugTime(entry.getKey(), entry.getValue());
				}

				LOG.debug(DebugTimer.class, "Total Time: " + ((double) totalTime / 1000000) + "ms");
			} else {
				for (final String key : functionResults.keySet()) {
					final DebugTime dt = functionResults.get(key);
					printDebugTime(key, dt);
				}
			}
		}
	}

	private static void printDebugTime(final String key, final DebugTime dt) {
		// Entries with no time or no count are skipped, which also avoids dividing by zero. Raw
		// values are divided by 1,000,000 for display: a total of 6,000,000 over 3 results with a
		// max of 4,000,000 prints Avg:2.0ms Max: 4.0ms (6.0ms /3).
		if ((dt.totalTime > 0) && (dt.resultCount > 0)) {
			LOG.debug(DebugTimer.class,
					key + ": Avg:" + (((double) dt.totalTime / (double) dt.resultCount) / 1000000) + "ms"
							+
							" Max: " + ((double) dt.maxTime / 1000000) + "ms" +
							" (" + ((double) dt.totalTime / 1000000) + "ms /" + dt.resultCount + ")");

			// Mark current values as reported
			dt.totalTime = 0;
			dt.maxTime = 0;
			dt.resultCount = 0;
		}
	}
}
