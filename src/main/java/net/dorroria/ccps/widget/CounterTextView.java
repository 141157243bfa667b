/*
 * A TextView showing an mm:ss clock that counts up from start, or down from durationLimit seconds
 * when that is positive. start lazily creates a single-thread scheduled executor that every 500 ms
 * posts a text update to the UI thread, and stop shuts that executor down and nulls the field.
 * Starting again builds a fresh runnable, so the clock restarts from zero.
 */
package net.dorroria.ccps.widget;

import android.graphics.Color;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ThreadDispatcher;

public final class CounterTextView extends TextView {
    private ScheduledExecutorService counterTimer;
    private String label = null;
    /**
     * In seconds; zero or less means count up. Read on every tick, so a change applies at once.
     */
    private int durationLimit;

    public CounterTextView() {
        super(ActivityRegistry.getCurrentInstance());
        reset();
    }

    public final void reset() {
        setText("00:00");
    }

    public final void start() {
        this.setTextColor(Color.RED);
        getCounterTimer();
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void stop() {
        this.setTextColor(Color.WHITE);
        getCounterTimer().shutdown();
        counterTimer = null;
    }

    public final void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit;
    }

    public final int getDurationLimit() {
        return durationLimit;
    }

    private ScheduledExecutorService getCounterTimer() {
        if (counterTimer == null) {
            counterTimer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory(
                    "CounterTextView"));
            counterTimer.scheduleWithFixedDelay(new Runnable() {
                // Captured when start creates this runnable, so each start counts from that
                // moment.
                long startTime = System.currentTimeMillis();
                NumberFormat numberFormater = new DecimalFormat("00");

                @Override
                public final void run() {
                    ThreadDispatcher.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            if (counterTimer != null) { // check if counterTimer has been cancelled since the run() method was added to runnableQueue
                                if (label != null) {
                                    setText(label + getTimeString());
                                } else {
                                    setText(getTimeString());
                                }
                            }
                        }
                    });
                }

                String getTimeString() {
                    long duration = System.currentTimeMillis() - startTime;
                    long seconds;
                    long durationLimitms = durationLimit * 1000;
                    if (durationLimitms > 0) {
                        // Rounded up so a second stays shown until it fully elapses: limit 90 with
                        // 1,200 ms elapsed gives ceil(88.8) = 89, shown as 01:29. Counting up
                        // truncates instead, so 125,000 ms shows 02:05.
                        seconds = (long) Math.ceil((durationLimitms - duration) / 1000.0);
                    } else {
                        seconds = duration / 1000;
                    }
                    if (seconds < 0) {
                        // the count-down has passed the duration limit
                        seconds = 0;
                    }
                    // DecimalFormat is not thread-safe, so the shared instance is locked; minutes
                    // past 99 print with three digits.
                    synchronized (numberFormater) {
                        return numberFormater.format(seconds / 60) + ":" + numberFormater.format(seconds % 60);
                    }
                }

            }, 0, 500, TimeUnit.MILLISECONDS);
        }
        return counterTimer;
    }
}
