/*
 * Database operations that callers program against, so the backing SQLite library can be swapped
 * per platform.
 */
package net.dorroria.ccps.db;

import net.dorroria.ccps.ScriptCallable;

public interface SQLiteDatabase extends SQLiteClosable {
    /**
     * Transactions follow beginTransaction, then setTransactionSuccessful, then endTransaction, as
     * execSQL(String[]) in AndroidSQLiteDatabase does.
     */
    void beginTransaction();
	void setTransactionSuccessful() throws IllegalStateException;
	void endTransaction();
	void execSQL(String[] sqls) throws SQLException;
    
    @ScriptCallable
	void execSQL(String sql) throws SQLException;
	
	@ScriptCallable
	void execSQL(String sql, Object[] bindArgs) throws SQLException;
	SQLiteCursor rawQuery(String sql, String[] selectionArgs) throws SQLException;
	String getPath();
    SQLiteStatement compileStatement(String sql) throws SQLException;
	boolean allowsSpatial();
	boolean isTransationOpen();
}
