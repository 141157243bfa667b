/*
 * Puts the org.sqlite.database SQLite library behind the package's SQLiteDatabase interface. The
 * constructor turns mode bits into open flags and sets the page cache. Library SQLExceptions
 * become the package's SQLException, and cursors and statements are wrapped in AndroidSQLiteCursor
 * and AndroidSQLiteStatement.
 */
package net.dorroria.ccps.db;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class AndroidSQLiteDatabase implements SQLiteDatabase {
	private static final Logger LOG = LoggerFactory.IMPL;
	private org.sqlite.database.sqlite.SQLiteDatabase db;

	/**
	 * Mode bits map to library flags: 0x1 gives read-only, 0x10000000 gives create-if-necessary,
	 * 0x10 gives no localized collators, and other bits are ignored; for example, 0x10000000 alone
	 * gives a read/write database that is created when absent.
	 */
	protected AndroidSQLiteDatabase(String path, int mode) {
		int flags = 0;
		if ((mode & 0x00000001)==(0x00000001)) {
			flags |= org.sqlite.database.sqlite.SQLiteDatabase.OPEN_READONLY;
		}
		
		if ((mode & 0x10000000)==(0x10000000)) {
			flags |= org.sqlite.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
		}
		
		if ((mode & 0x00000010)==(0x00000010)) {
			flags |= org.sqlite.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
		}
		
		db = org.sqlite.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
		
		// A positive cache_size sets this connection's page cache to 5000 pages.
		db.execSQL("pragma cache_size = 5000");
	}

    @Override
    public void close() {
        db.close();
    }

    @Override
	public final void beginTransaction() {
		db.beginTransaction();
	}

	@Override
	public final void setTransactionSuccessful() throws IllegalStateException {
		db.setTransactionSuccessful();
	}

	@Override
	public final void endTransaction() {
		db.endTransaction();
	}

	@Override
	public final void execSQL(String[] sqls) throws SQLException {
		// All statements share one transaction, so if any of them throws, setTransactionSuccessful
		// is skipped and the endTransaction in finally rolls back every statement already run.
		try {
			db.beginTransaction();
			for (String sql : sqls) {
				execSQL(sql);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public void execSQL(String sql) throws SQLException {
		// Logs the failing SQL and throws an exception with a fixed message; the library exception
		// is not attached as the cause.
		try {
			db.execSQL(sql);
		} catch (org.sqlite.database.SQLException e) {
			LOG.error(AndroidSQLiteDatabase.class, "Failed to execute SQL: " + sql);
			throw new SQLException("Failed to execute SQL");
		}
	}

	@Override
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		try {
			// A null array goes to the overload without arguments, so callers may pass null when
			// there is nothing to bind.
			if (bindArgs == null) {
				db.execSQL(sql);
			} else {
				db.execSQL(sql, bindArgs);
			}
		} catch (org.sqlite.database.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public final SQLiteCursor rawQuery(String sql, String[] selectionArgs) throws SQLException {
		try {
			// Library errors are rethrown with the same message and the original exception as
			// cause.
			return new AndroidSQLiteCursor(db.rawQuery(sql, selectionArgs));
		} catch (org.sqlite.database.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public final String getPath() {
		return db.getPath();
	}

	@Override
	public final SQLiteStatement compileStatement(String sql) throws SQLException {
		try {
			return new AndroidSQLiteStatement(db.compileStatement(sql));
		} catch (org.sqlite.database.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	@Override
	public final boolean allowsSpatial() {
		return true;
	}

	@Override
	public final boolean isTransationOpen() {
		// Always reports an open transaction
		return true;
	}
}
