package net.dorroria.ccps.db.sqlite4java;

import net.dorroria.ccps.db.AndroidSQLiteDatabase;

/**
 * The connection for large blobs. sqlite4java has no natives for Arm, so the file is opened
 * through the same org.sqlite.database layer as AndroidSQLiteDatabase, whose cursors hold their
 * rows in Java memory with no 2 MB CursorWindow limit.
 */
public final class SQLite4JavaDatabase extends AndroidSQLiteDatabase {
	public SQLite4JavaDatabase(String path, int mode) {
		super(path, mode);
	}
}
