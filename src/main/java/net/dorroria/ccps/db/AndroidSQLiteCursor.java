/*
 * Adapts an Android Cursor to the SQLiteCursor interface. Most calls pass straight through, except
 * the column-type mapping, a case-insensitive column lookup and blob streaming.
 */
package net.dorroria.ccps.db;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class AndroidSQLiteCursor implements SQLiteCursor {
	private Cursor cursor;
	
	/**
	 * Instances come from AndroidSQLiteDatabase.rawQuery, which wraps the library cursor.
	 */
	protected AndroidSQLiteCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public final void close() {
		cursor.close();
	}

	@Override
	public final boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public final int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public final String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public final Type getColumnType(int columnIndex) {
		// Only the blob type is mapped; integer, float, string and null columns all return null,
		// so callers can test for BLOB and nothing else.
		int type = cursor.getType(columnIndex);
		
		if (type == Cursor.FIELD_TYPE_BLOB) {
			return SQLiteCursor.Type.BLOB;
		} else {
			return null;
		}
	}

	@Override
	public final int getColumnIndex(String columnName) {
		// Linear, case-insensitive search that returns the first match or -1 instead of throwing;
		// for example, columns {"id","Name"} with "NAME" give 1.
		String[] columnNames = cursor.getColumnNames();
		for (int i = 0; i < columnNames.length; i++) {
			if (columnName.equalsIgnoreCase(columnNames[i])) {
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public final boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public final int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}
	
	@Override
	public final String getString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	@Override
	public final double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public final long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@Override
	public final byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

    @Override
    public final InputStream getBlobStream(int columnIndex) {
        // The whole blob is already in memory and is only wrapped; a SQL NULL column gives a null
        // stream, not an empty one.
        byte [] blob = getBlob(columnIndex);
        
        return (blob == null ? null : new ByteArrayInputStream(blob));
    }
}
