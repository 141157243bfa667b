/*
 * Provides static helpers for scripts: a process-wide key/value store shared by every caller and
 * guarded by the Global class lock, a tag-and-level logger, and a blocking sleep.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class Global {

    private final static Logger LOG = LoggerFactory.IMPL;

    /**
     * The accessor methods synchronize on Global.class, but code that reaches this public field
     * directly bypasses that lock.
     */
    public static final HashMap<String, Object> globalMap = new HashMap<String, Object>();

    @ScriptCallable
    public static synchronized void put(String key, Object obj) {
        globalMap.put(key, obj);
    }

    @ScriptCallable
    public static synchronized Object get(String key) {
        return globalMap.get(key);
    }

    @ScriptCallable
    public static synchronized Object remove(String key) {
        return globalMap.remove(key);
    }

    @ScriptCallable
    public static synchronized Boolean containsKey(String key) {
        // A key stored with a null value counts as absent, so this is true only for a non-null
        // entry.
        if (globalMap.containsKey(key) && globalMap.get(key) != null) {
            return true;
        }
        return false;
    }

    @ScriptCallable
    public static void debug(String tag, String level, Object obj) {
        // Levels match in either case, in short or long form, and any other level, including null,
        // logs as verbose; e.g. ("net", "W", 5) warns "net: 5".
        if (obj == null) {
            obj = "NULL";
        }
        if (tag != null) {
            obj = tag + ": " + obj;
        }

        if ("e".equalsIgnoreCase(level) || "error".equalsIgnoreCase(level)) {
            LOG.error(Global.class, obj.toString());
        } else if ("w".equalsIgnoreCase(level) || "warning".equalsIgnoreCase(level)) {
            LOG.warn(Global.class, obj.toString());
        } else if ("i".equalsIgnoreCase(level) || "info".equalsIgnoreCase(level)) {
            LOG.info(Global.class, obj.toString());
        } else if ("d".equalsIgnoreCase(level) || "debug".equalsIgnoreCase(level)) {
            LOG.debug(Global.class, obj.toString());
        } else {
            LOG.verbose(Global.class, obj.toString());
        }
    }

    @ScriptCallable
    public static void log(String msg) {
        LOG.debug(Global.class, "Message From Script: " + msg);
    }

    @ScriptCallable
    public static void sleep(Integer milli) {
        try {
            // The thread blocks for the given number of milliseconds; an interruption is reported
            // with an alert and ends the wait early.
            Thread.sleep(milli.intValue());
        } catch (InterruptedException ex) {
            LOG.errorShowAlert(Global.class, "Sleep Interrupted: ", ex);
        }
    }

}
