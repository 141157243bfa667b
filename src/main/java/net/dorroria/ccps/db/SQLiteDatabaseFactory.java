/*
 * Static entry points that forward to one platform factory held in IMPL.
 */
package net.dorroria.ccps.db;

import java.io.File;

public abstract class SQLiteDatabaseFactory {
	/**
	 * Null until a platform factory such as AndroidSQLiteDatabaseFactory is assigned, and every
	 * static method dereferences it.
	 */
	public static SQLiteDatabaseFactory IMPL = null;

	public static SQLiteDatabase openOrCreateDatabase(String path) throws SQLException {
		// Read/write, create if necessary
		return openDatabase(path, 0x10000000, false);
	}

	public static SQLiteDatabase openDatabase(String path, int mode, boolean largeBlobs) throws SQLException {
		// largeBlobs lets the implementation pick a different backend; the Android factory uses it
		// to choose SQLite4JavaDatabase.
		return IMPL._openDatabase(path, mode, largeBlobs);
	}
	
	public static File getDatabasePath(String dbFileName) {
		return IMPL._getDatabasePath(dbFileName);
	}

	protected abstract File _getDatabasePath(String dbFileName);

	protected abstract SQLiteDatabase _openDatabase(String path, int mode, boolean largeBlobs) throws SQLException;
}
