/*
 * Opens databases on Android. A bare file name is first turned into a path under the app's private
 * "databases" directory. The largeBlobs flag then picks SQLite4JavaDatabase or
 * AndroidSQLiteDatabase, and both get the same path and mode.
 */
package net.dorroria.ccps.db;

import android.content.Context;

import java.io.File;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.db.sqlite4java.SQLite4JavaDatabase;

public final class AndroidSQLiteDatabaseFactory extends SQLiteDatabaseFactory {
	@Override
	protected final SQLiteDatabase _openDatabase(String path, int mode, boolean largeBlobs) throws SQLException {
		// A path without a slash counts as a bare name; for example, "cache.db" becomes an
		// absolute path inside the directory returned by getDir("databases", MODE_PRIVATE).
		if (!path.contains("/")) {
			File databaseFile = _getDatabasePath(path);
			databaseFile.getParentFile().mkdirs();
			path = databaseFile.getAbsolutePath();
		}
		
		SQLiteDatabase db = null;
		if (largeBlobs) {
			db = new SQLite4JavaDatabase(path, mode);
		} else {
			db = new AndroidSQLiteDatabase(path, mode);
		}
		
		return db;
	}

	@Override
	protected final File _getDatabasePath(String dbFileName) {
		// Needs a current activity from ActivityRegistry.
		return new File(ActivityRegistry.getCurrentInstance().getDir("databases",  Context.MODE_PRIVATE), dbFileName);
	}

}
