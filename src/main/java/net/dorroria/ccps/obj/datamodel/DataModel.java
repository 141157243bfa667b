/*
 * Process-wide registry of the databases: one primary database opened directly, plus named
 * secondary definitions that are attached to the primary connection under a prefix. Call
 * setPrimaryDatabase and addSecondaryDatabase before initialize, which opens the primary, runs its
 * pending upgrade scripts and attaches every secondary marked onStart. Attach, detach and password
 * changes go through getSecondaryDatabase, which keeps one open Database per prefix in
 * openDatabases. Schema versions live in a version table that upgradeDatabase reads and raises
 * after running newer scripts.
 */
package net.dorroria.ccps.obj.datamodel;

import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.SQL;

public class DataModel {

    /**
     * Lazily created singleton, declared volatile so the double-checked locking in getInstance
     * publishes a fully constructed object.
     */
    private volatile static DataModel instance;
    private Database primaryDatabase;
    /**
     * Secondary definitions keyed by name, whereas openDatabases holds live instances keyed by
     * attach prefix.
     */
    private Map<String, Database> secondaryDatabases = new HashMap<String, Database>();
    private HashMap<String, Database> openDatabases = new HashMap<String, Database>();

    private DataModel() { }

    public final void setPrimaryDatabase(Database primaryDatabase) {
        this.primaryDatabase = primaryDatabase;
    }

    public final void addSecondaryDatabase(Database database) {
        // A later definition with the same name replaces the earlier one.
        secondaryDatabases.put(database.name, database);
    }

    public final void initialize() {
        if (primaryDatabase != null) {
            primaryDatabase.initConnection();


            // The empty prefix makes the upgrade read and write the primary's own unqualified
            // version table.
            upgradeDatabase("", primaryDatabase);

            for (Database secondary : secondaryDatabases.values()) {
                if (secondary.load.equals(Database.Load.onStart)) {
                    // The database name serves as both the attach prefix and the file name, and
                    // the password is empty.
                    attachDatabase(secondary.name, secondary.name, "");
                }
            }
        }
    }

    /**
     * Returns the instance already opened for this prefix, or builds a new one from the factory
     * and copies scripts, name, load and type from the named definition. The new instance is then
     * remembered under the prefix, so one definition can be opened under several prefixes.
     */
    private Database getSecondaryDatabase(String name, String prefix) {
        Database database;
        if (openDatabases.containsKey(prefix)) {
            database = openDatabases.get(prefix);
        } else {
            database = DatabaseFactory.createDatabase();
            Database secondary = secondaryDatabases.get(name);
            database.scripts = secondary.scripts;
            database.name = secondary.name;
            database.load = secondary.load;
            database.type = secondary.type;
            openDatabases.put(prefix, database);
        }
        return database;
    }

    /**
     * Reads the stored version, runs the newer scripts and writes back the version runScripts
     * returns. For example, stored version 2 with scripts 1, 2, 3, 4 runs 3 and 4 and stores 4.
     * When nothing runs, runScripts returns -1 and the table is left unchanged.
     */
    private static void upgradeDatabase(String databasePrefix, Database database) {
        if (database.scripts != null && !database.scripts.isEmpty()) {

            int version = SQL.selectInteger("SELECT version FROM " + databasePrefix + "version");
            int latestVersion = database.runScripts(version);
            if (latestVersion > version) {
                String command = "UPDATE " + databasePrefix + "version SET version=" + latestVersion;
                SQL.execute(command);
            }
        }
    }

    @ScriptCallable
    public boolean changeDatabasePassword(String databaseName, String dbPrefix, String databaseFileName,
                                          String oldPassword, String newPassword) {

        boolean success = false;
        Database database = getSecondaryDatabase(databaseName, dbPrefix);
        // Only EncryptableDatabase supports password changes; any other type leaves the result
        // false.
        if (database instanceof EncryptableDatabase) {
            success = ((EncryptableDatabase) database).changePassword(databaseFileName, oldPassword, newPassword);
        }
        return success;
    }

    @ScriptCallable
    public void attachDatabase(String databaseName, String databaseFileName, String password) {
        attachDatabase(databaseName, databaseName, databaseFileName, password);
    }

    @ScriptCallable
    public void attachDatabase(String databaseName, String databasePrefix, String databaseFileName, String password) {
        // Detaching first lets a prefix be attached again, possibly to a different file, without a
        // name clash.
        detachDatabase(databasePrefix);
        String command;
        Database database = getSecondaryDatabase(databaseName, databasePrefix);
        // testConnection opens the file on this instance, which getAttachCommand below needs in
        // order to read its path.
        if (database.testConnection(databaseFileName)) {
            command = database.getAttachCommand(databasePrefix, password);
            SQL.execute(command);
            // The quoted prefix makes the upgrade use the version table inside the attached
            // schema; for example, prefix logs gives "logs".version.
            upgradeDatabase(quoteIdentifier(databasePrefix) + ".", database);
        }
    }

    @ScriptCallable
    public void detachDatabase(String dbPrefix) {
        if (isDatabaseAttached(dbPrefix)) {
            Formatter formatter = new Formatter();
            // Single quotes in the prefix are doubled so the prefix stays inside the string
            // literal.
            String command = formatter.format("DETACH DATABASE '%s'", dbPrefix.replace("'", "''")).toString();
            formatter.close();
            SQL.execute(command);
            // The schema is detached from the primary connection before the separate connection
            // held for this prefix is closed.
            Database database = openDatabases.remove(dbPrefix);
            if (database != null) {
                database.close();
            }
        }
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static boolean isDatabaseAttached(String dbPrefix) {
        List<HashMap<String, Object>> dbList = SQL.selectObjects("pragma database_list");
        if (dbList != null) {
            for (HashMap<String, Object> row : dbList) {
                String name = (String) row.get("name");
                if (dbPrefix.equals(name))
                    return true;
            }
        }
        return false;
    }

    public final Database getWritableDatabase() {
        return primaryDatabase;
    }

    @ScriptCallable
    public void startSymmetricDSService(String databaseName, String url, String id, String nodeGroup) {
        Database primary;
        if (this.primaryDatabase.name.equals(databaseName))
            primary = this.primaryDatabase;
        else primary = getSecondaryDatabase(databaseName, databaseName);

    }

    @ScriptCallable
    public static DataModel getInstance() {
        // The unsynchronized check avoids taking the lock once the instance exists; the second
        // check inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (DataModel.class) {
                if (instance == null) {
                    instance = new DataModel();
                }
            }
        }
        return instance;
    }

}
