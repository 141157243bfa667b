/*
 * Abstract database definition holding a name, upgrade scripts, load timing and file type, with
 * the connection and SQL operations left to subclasses. runScripts is the versioning step that
 * DataModel calls after reading the stored schema version.
 */
package net.dorroria.ccps.obj.datamodel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class Database {

    public String name;
    public List<Script> scripts = new ArrayList<Script>();
    public Load load = Load.onStart;
    public Type type = Type.sqlite;

    public enum Type {
        sqlite,
        gpkg
    }

    public enum Load {
        onStart,
        onDemand
    }

    /**
     * Runs, in list order, each script whose version exceeds currentVersion. Returns -1 when none
     * ran or scripts is null, otherwise the version of the last script run rather than the
     * largest, so list order decides the result.
     */
    final int runScripts(int currentVersion) {
        int latestVersion = -1;
        if (scripts != null) {
            for (Script script : scripts) {
                if (script.version > currentVersion) {
                    ScriptRunner.runScript(script.value, null, false);
                    latestVersion = script.version;
                }
            }
        }
        return latestVersion;
    }

    public abstract void initConnection();
    public abstract void close();
    public abstract boolean testConnection(String databaseFileName);
    public abstract SQLiteCursor rawQuery(String sql, String[] selectionArgs);
    public abstract void execSQL(String sql);
    public abstract void execSQL(String[] sql);
    public abstract void execSQL(String sql, Object[] sqlArgs);
    public abstract void delete(String tableName, String whereClause, String[] whereArgs);
    public abstract void beginTransaction();
    public abstract void setTransactionSuccessful();
    public abstract void endTransaction();
    public abstract String getAttachCommand(String databasePrefix, String password);
}
