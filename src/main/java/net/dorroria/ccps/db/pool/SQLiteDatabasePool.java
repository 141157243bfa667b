package net.dorroria.ccps.db.pool;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;

/**
 * Hands out database handles keyed by path.
 */
public interface SQLiteDatabasePool {
	SQLiteDatabase getPooledDatabase(String path, boolean largeBlobs) throws SQLException;
	void releasePooledDatabase(String path);
	void releaseAllPooledDatabases();
}
