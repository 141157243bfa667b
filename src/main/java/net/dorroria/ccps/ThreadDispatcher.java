/*
 * Dispatches tasks to a UI thread through the static IMPL, or runs them inline on the caller when
 * IMPL is null. runOnUiThreadAndWait releases a one-count latch in finally, so a throwing task
 * still frees the waiting caller.
 */
package net.dorroria.ccps;

import java.util.concurrent.CountDownLatch;

import net.dorroria.ccps.log.LoggerFactory;

public abstract class ThreadDispatcher {

    public static ThreadDispatcher IMPL = null;

    protected abstract void _runOnUiThread(Runnable r);


    public static void runOnUiThread(Runnable r) {
        if (IMPL != null) {
            IMPL._runOnUiThread(r);
        } else {
            r.run();
        }
    }


    public static void runOnUiThreadAndWait(final Runnable runnable) {
        final CountDownLatch latch = new CountDownLatch(1);

        runOnUiThread(new Runnable() {

            public final void run() {
                try {
                    runnable.run();
                } finally {
                    latch.countDown();
                }
            }
        });
        boolean done = false;
        // An interrupt is logged and the wait resumes, so this returns only after the task ends;
        // with IMPL null the latch is already released.
        while (!done) {
            try {
                latch.await();
                done = true;
                break;
            } catch (InterruptedException e) {
                LoggerFactory.IMPL.error(ThreadDispatcher.class, e.getMessage(), e);
            }
        }
    }
}
