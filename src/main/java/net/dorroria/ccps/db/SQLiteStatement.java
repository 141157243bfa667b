package net.dorroria.ccps.db;

/**
 * A compiled statement. Parameter indexes start at 1.
 */
public interface SQLiteStatement extends SQLiteClosable {
	void bindBlob(int index, byte[] value);
	void bindLong(int index, long value);
	void bindString(int index, String value);
	void bindNull(int index);
	/**
	 * Returns the row id of the inserted row, or -1 when no row changed.
	 */
	long executeInsert() throws SQLException;
	void clearBindings();
}
