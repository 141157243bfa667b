// Stand-in for org.sqlite.database.SQLException of the SQLite Android Bindings (sqlite.org, not served):
// the unchecked exception the stand-in SQLiteDatabase/SQLiteStatement throw for org.xerial:sqlite-jdbc errors.
package org.sqlite.database;

public class SQLException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
