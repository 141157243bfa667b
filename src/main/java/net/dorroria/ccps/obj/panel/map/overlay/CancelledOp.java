/*
 * Lets code on a thread ask whether its current operation was cancelled, by reading a Cancelable
 * stored per thread; because the holder is inheritable, threads started after setCancelable see
 * the same Cancelable.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

public final class CancelledOp {
    private static ThreadLocal<Cancelable> cancelables = new InheritableThreadLocal<>();

    public static void setCancelable(Cancelable cancelable) {
        cancelables.set(cancelable);
    }

    public static void removeCancelable() {
        cancelables.remove();
    }

    public static boolean isCancelled() {
        Cancelable c = cancelables.get();
        // With no Cancelable registered the answer is false.
        return c != null && c.isCancelled();
    }

    public interface Cancelable {
        boolean isCancelled();
    }
}
