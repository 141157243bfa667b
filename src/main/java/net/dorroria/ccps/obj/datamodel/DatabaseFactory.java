/*
 * Creates Database instances reflectively from the class name in DATABASE_CLASS, which is
 * EncryptableDatabase, looked up through ReflectionCache.
 */
package net.dorroria.ccps.obj.datamodel;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class DatabaseFactory {

    private static final Logger LOG = LoggerFactory.IMPL;

    public static final String DATABASE_CLASS = EncryptableDatabase.class.getName();

    /**
     * Returns null when the class is not found or instantiation throws; both cases are logged and
     * no exception reaches the caller.
     */
    public static Database createDatabase() {
        try {
            Class databaseClass = ReflectionCache.getClass(DATABASE_CLASS);
            if (databaseClass != null) {
                return (Database) databaseClass.newInstance();
            } else {
                LOG.warn(DatabaseFactory.class, "Failed to create Database because database class was null.");
            }
        } catch (Exception t) {
            LOG.error(DatabaseFactory.class, "Failed to create Database.", t);
        }
        return null;
    }
}
