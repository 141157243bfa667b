/*
 * Read-only cursor over query rows: moveToNext advances a row, and values are read by column
 * index.
 */
package net.dorroria.ccps.db;

import java.io.InputStream;

public interface SQLiteCursor extends SQLiteClosable {
	boolean moveToNext();
	int getColumnCount();
	String getColumnName(int column);
	Type getColumnType(int column); 
	int getColumnIndex(String columnName);
	boolean isNull(int column);
	int getInt(int column);
	double getDouble(int column);
	String getString(int column);
	long getLong(int column);
	byte[] getBlob(int column);
	InputStream getBlobStream(int column);
	
	/**
	 * BLOB is the only constant, and AndroidSQLiteCursor returns null for every other column type.
	 */
	public static enum Type {
		BLOB
	}
}
