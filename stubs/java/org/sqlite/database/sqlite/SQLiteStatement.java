// Stand-in for org.sqlite.database.sqlite.SQLiteStatement of the SQLite Android Bindings (sqlite.org, not
// served): the members net.dorroria.ccps.db.AndroidSQLiteStatement calls, handing on to a java.sql.PreparedStatement
// of org.xerial:sqlite-jdbc. executeInsert returns the new row id, or -1 when no row changed.
package org.sqlite.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.sqlite.database.SQLException;

public final class SQLiteStatement {
	private final SQLiteDatabase db;
	private final PreparedStatement statement;

	SQLiteStatement(SQLiteDatabase db, PreparedStatement statement) {
		this.db = db;
		this.statement = statement;
	}

	public void bindBlob(int index, byte[] value) {
		bindValue(index, value);
	}

	public void bindLong(int index, long value) {
		bindValue(index, value);
	}

	public void bindString(int index, String value) {
		bindValue(index, value);
	}

	public void bindNull(int index) {
		bindValue(index, null);
	}

	public void clearBindings() {
		try {
			statement.clearParameters();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public long executeInsert() {
		db.lock.lock();
		try (Statement query = db.connection.createStatement()) {
			if (statement.executeUpdate() == 0) {
				return -1;
			}
			try (ResultSet rs = query.executeQuery("SELECT last_insert_rowid()")) {
				return rs.getLong(1);
			}
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			db.lock.unlock();
		}
	}

	public void close() {
		try {
			statement.close();
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private void bindValue(int index, Object value) {
		try {
			bind(statement, index, value);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/** Binds as SQLite's Android bindings do: integers as long, floats as double, byte[] as blob, others as text. */
	static void bind(PreparedStatement statement, int index, Object value) throws java.sql.SQLException {
		if (value == null) {
			statement.setNull(index, java.sql.Types.NULL);
		} else if (value instanceof byte[]) {
			statement.setBytes(index, (byte[]) value);
		} else if (value instanceof Double || value instanceof Float) {
			statement.setDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			statement.setLong(index, ((Number) value).longValue());
		} else if (value instanceof Boolean) {
			statement.setLong(index, ((Boolean) value) ? 1 : 0);
		} else {
			statement.setString(index, value.toString());
		}
	}
}
