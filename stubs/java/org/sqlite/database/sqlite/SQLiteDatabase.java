// Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android Bindings (sqlite.org, not
// served): the members net.dorroria.ccps.db.AndroidSQLiteDatabase calls, handing on to org.xerial:sqlite-jdbc
// with extension loading enabled (load_extension() for SpatiaLite). Queries return an android.database.MatrixCursor
// filled from the result set (blobs as byte[]). As on Android, one thread at a time uses the connection, and a
// transaction (nestable; rolled back if any level was not marked successful) keeps it until its end. There is no
// cipher (SQLCipher): PRAGMA key/rekey with a key fail instead of being ignored as unknown pragmas.
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;
import org.sqlite.database.SQLException;

public final class SQLiteDatabase {
	public static final int OPEN_READONLY = 0x00000001;
	public static final int NO_LOCALIZED_COLLATORS = 0x00000010;
	public static final int CREATE_IF_NECESSARY = 0x10000000;
	/** A keying pragma with a key, which only a cipher can carry out. */
	private static final Pattern KEYING = Pattern.compile("(?is)\\s*PRAGMA\\s+(re)?key\\s*=\\s*'.+'.*");

	public interface CursorFactory {
	}

	private final String path;
	final Connection connection;
	final ReentrantLock lock = new ReentrantLock();
	private int depth;
	private boolean marked;
	private boolean failed;

	private SQLiteDatabase(String path, Connection connection) {
		this.path = path;
		this.connection = connection;
	}

	public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
		SQLiteConfig config = new SQLiteConfig();
		config.enableLoadExtension(true);
		config.setReadOnly((flags & OPEN_READONLY) != 0);
		if ((flags & CREATE_IF_NECESSARY) == 0) {
			config.resetOpenMode(SQLiteOpenMode.CREATE);
		}
		try {
			return new SQLiteDatabase(path, config.createConnection("jdbc:sqlite:" + path));
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage() + " (opening " + path + ")", e);
		}
	}

	public String getPath() {
		return path;
	}

	public void close() {
		try {
			connection.close();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void execSQL(String sql) {
		execSQL(sql, new Object[0]);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		lock.lock();
		try (PreparedStatement statement = prepare(sql, bindArgs)) {
			statement.execute();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			lock.unlock();
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		lock.lock();
		try (PreparedStatement statement = prepare(sql, selectionArgs)) {
			if (!statement.execute()) {
				return new MatrixCursor(new String[0]);
			}
			try (ResultSet rs = statement.getResultSet()) {
				ResultSetMetaData meta = rs.getMetaData();
				String[] names = new String[meta.getColumnCount()];
				for (int i = 0; i < names.length; i++) {
					names[i] = meta.getColumnLabel(i + 1);
				}
				MatrixCursor cursor = new MatrixCursor(names);
				while (rs.next()) {
					Object[] row = new Object[names.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					cursor.addRow(row);
				}
				return cursor;
			}
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			lock.unlock();
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(this, connection.prepareStatement(sql));
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void beginTransaction() {
		lock.lock();
		if (depth == 0) {
			try {
				execSQL("BEGIN EXCLUSIVE");
			} catch (SQLException e) {
				lock.unlock();
				throw e;
			}
			failed = false;
		}
		depth++;
		marked = false;
	}

	public void setTransactionSuccessful() {
		if (!lock.isHeldByCurrentThread() || depth == 0 || marked) {
			throw new IllegalStateException("No current transaction, or it is already marked successful");
		}
		marked = true;
	}

	public void endTransaction() {
		if (!lock.isHeldByCurrentThread() || depth == 0) {
			throw new IllegalStateException("No current transaction");
		}
		try {
			failed |= !marked;
			marked = false;
			if (--depth == 0) {
				execSQL(failed ? "ROLLBACK" : "COMMIT");
			}
		} finally {
			lock.unlock();
		}
	}

	private PreparedStatement prepare(String sql, Object[] bindArgs) throws java.sql.SQLException {
		if (KEYING.matcher(sql).matches()) {
			throw new java.sql.SQLException("no cipher: this SQLite can't key a database");
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
			SQLiteStatement.bind(statement, i + 1, bindArgs[i]);
		}
		return statement;
	}
}
