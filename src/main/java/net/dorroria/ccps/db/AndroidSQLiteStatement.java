/*
 * Adapts a library SQLiteStatement to the package's SQLiteStatement interface by forwarding each
 * call. Only executeInsert converts library SQLExceptions into the package's type.
 */
package net.dorroria.ccps.db;

public final class AndroidSQLiteStatement implements SQLiteStatement {
	private org.sqlite.database.sqlite.SQLiteStatement stmt;
    
    public AndroidSQLiteStatement(org.sqlite.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    @Override
    public final void close() {
        stmt.close();
    }

    @Override
    public final void bindBlob(int index, byte[] value) {
        stmt.bindBlob(index, value);
    }

    @Override
    public final void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    @Override
    public final void bindString(int index, String value) {
        stmt.bindString(index, value);
    }

    @Override
    public final void bindNull(int index) {
        stmt.bindNull(index);
    }

    @Override
    public final long executeInsert() throws SQLException {
        try {
            return stmt.executeInsert();
        } catch (org.sqlite.database.SQLException e) {
            // Keeps the library message and the cause when translating.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public final void clearBindings() {
        // Resets every bound parameter, so the compiled statement can be reused for the next row.
        stmt.clearBindings();
    }
}
