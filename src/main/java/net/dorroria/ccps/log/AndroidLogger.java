/*
 * Adapts the Logger interface to android.util.Log, tagging each entry with the caller's simple
 * class name and mapping each level to the matching Log priority. Only errorShowAlert bypasses Log
 * and hands the message and throwable to the ErrorLogger singleton instead.
 */
package net.dorroria.ccps.log;

import android.util.Log;

import net.dorroria.ccps.util.ErrorLogger;

public final class AndroidLogger implements Logger {

    @Override
    public final void verbose(final Class<?> clazz, final String msg) {
        // The tag is the simple name, so classes with the same name in different packages share
        // one tag.
        Log.v(clazz.getSimpleName(), msg);
    }

    @Override
    public final void debug(final Class<?> clazz, final String msg) {
        Log.d(clazz.getSimpleName(), msg);
    }

    @Override
    public final void debug(final Class<?> clazz, final String msg, final Throwable tr) {
        Log.d(clazz.getSimpleName(), msg, tr);
    }

    @Override
    public final void info(final Class<?> clazz, final String msg) {
        Log.i(clazz.getSimpleName(), msg);
    }

    @Override
    public final void warn(final Class<?> clazz, final String msg) {
        Log.w(clazz.getSimpleName(), msg);
    }

    @Override
    public final void warn(final Class<?> clazz, final String msg, final Throwable tr) {
        Log.w(clazz.getSimpleName(), msg, tr);
    }

    @Override
    public final void error(final Class<?> clazz, final String msg) {
        Log.e(clazz.getSimpleName(), msg);
    }

    @Override
    public final void error(final Class<?> clazz, final String msg, final Throwable tr) {
        Log.e(clazz.getSimpleName(), msg, tr);
    }

    @Override
    public final void errorShowAlert(final Class<?> clazz, final String msg, final Throwable tr) {
        // No Log call is made here; the arguments are passed unchanged to
        // ErrorLogger.getInstance().
        ErrorLogger.getInstance().logErrorShowAlert(clazz, msg, tr);
    }
}
