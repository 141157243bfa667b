/*
 * Gives scripts read and write access to the app's SQLite database through DataModel's writable
 * database. Single-value selects all pass through selectObject, which reads column 0 of the first
 * row and converts it to the requested type. Column and row selects walk every row themselves.
 * Query paths turn bind values into strings via convert, while the execute paths first normalise
 * them with remapBindValues. Select methods catch failures, log them with an alert and return null
 * or whatever rows were collected so far; execute methods let exceptions reach the caller.
 */
package net.dorroria.ccps.script;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;

public class SQL {

	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Shared by every thread that binds a Date through execute; SimpleDateFormat is not
	 * thread-safe, so remapBindValues locks on it while formatting.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@ScriptCallable
	public static Boolean selectBoolean(String sql) {
		return selectBoolean(sql, null);
	}

	@ScriptCallable
	public static Boolean selectBoolean(String sql, Object[] bindValues) {
		String bool = selectString(sql, bindValues);
		return stringToBool(bool);
	}

	/**
	 * Only "y" or "1", in any case, count as true. "yes", "true", "0" and null all give false, so
	 * a NULL, empty or failed query reads as false.
	 */
	public static Boolean stringToBool(String bool) {
		Boolean ret = false;
		if (bool != null && ("y".equalsIgnoreCase(bool) || "1".equalsIgnoreCase(bool))) {
			ret = true;
		}
		return ret;
	}

	@ScriptCallable
	public static Integer selectInteger(String sql) {
		return selectInteger(sql, new String[]{});
	}

	@ScriptCallable
	public static Integer selectInteger(String sql, Object[] bindValues) {
		return (Integer) selectObject(sql, bindValues, Integer.class);
	}

	@ScriptCallable
	public static Double selectDouble(String sql) {
		return selectDouble(sql, new String[]{});
	}

	@ScriptCallable
	public static Double selectDouble(String sql, Object[] bindValues) {
		return (Double) selectObject(sql, bindValues, Double.class);
	}

	@ScriptCallable
	public static String selectString(String sql) {
		return selectString(sql, new String[]{});
	}

	@ScriptCallable
	public static String selectString(String sql, Object[] bindValues) {
		return (String) selectObject(sql, bindValues, String.class);
	}

	@ScriptCallable
	public static Date selectDate(String sql, Object[] bindValues) {
		return (Date) selectObject(sql, bindValues, Date.class);
	}

	/**
	 * Runs the query and looks only at column 0 of the first row; further rows and columns are
	 * ignored. Returns null when there is no row, the value is SQL NULL, returnClass is null or
	 * not one of the five handled types, or the query throws. The cursor is closed in every case.
	 */
	private static Object selectObject(String sql, Object[] bindValues, Class<? extends Object> returnClass) {
		SQLiteCursor sqLiteCursor = null;

		Object returnValue = null;

		try {
			sqLiteCursor = DataModel.getInstance()
					.getWritableDatabase()
					.rawQuery(sql, convert(bindValues));

			if (sqLiteCursor.moveToNext()) {
				// executeFunction passes null here: the first row is stepped to but nothing is
				// read from it.
				if (returnClass != null) {
					if(sqLiteCursor.isNull(0)) {
						returnValue = null;
					} else {
						if (returnClass.equals(Integer.class)) {
							returnValue = sqLiteCursor.getInt(0);
						} else if (returnClass.equals(String.class)) {
							returnValue = sqLiteCursor.getString(0);
						} else if (returnClass.equals(Double.class)) {
							returnValue = sqLiteCursor.getDouble(0);
						} else if (returnClass.equals(Long.class)) {
							returnValue = sqLiteCursor.getLong(0);
						} else if (returnClass.equals(Date.class)) {
							// Dates are read as text and parsed by DateUtils.getDateForString.
							returnValue = DateUtils.getDateForString(sqLiteCursor.getString(0));
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is reported, not thrown, so callers get the same null they would get for
			// an empty result.
			LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
		} finally {
			// The cursor is still null when rawQuery itself threw.
			if (sqLiteCursor != null) {
				sqLiteCursor.close();
			}
		}

		return returnValue;
	}

	@ScriptCallable
	public static List<String> selectColumnStrings(String sql) {
		return selectColumnStrings(sql, null);
	}

	/**
	 * Collects column 0 of every row as text, in row order. An empty result gives an empty list,
	 * and on failure the list holds the rows read before the error.
	 */
	@ScriptCallable
	public static List<String> selectColumnStrings(String sql, Object[] bindValues) {
		SQLiteCursor sqLiteCursor = null;

		List<String> returnValues = new ArrayList<String>();

		try {
			sqLiteCursor = DataModel.getInstance()
					.getWritableDatabase()
					.rawQuery(sql, convert(bindValues));

			String returnValue = null;
			while (sqLiteCursor.moveToNext()) {
				returnValue = sqLiteCursor.getString(0);
				returnValues.add(returnValue);
			}

		} catch (Exception e) {
			LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
		} finally {
			if (sqLiteCursor != null) {
				sqLiteCursor.close();
			}
		}
		return returnValues;
	}

	@ScriptCallable
	public static List<Integer> selectColumnIntegers(String sql) {
		return selectColumnIntegers(sql, null);
	}

	/**
	 * Works like selectColumnStrings, but each value is read with getInt into a primitive int, so
	 * no element of the list is null.
	 */
	@ScriptCallable
	public static List<Integer> selectColumnIntegers(String sql, Object[] bindValues) {
		SQLiteCursor sqLiteCursor = null;

		List<Integer> returnValues = new ArrayList<Integer>();

		try {
			sqLiteCursor = DataModel.getInstance()
					.getWritableDatabase()
					.rawQuery(sql, convert(bindValues));

			int returnValue;
			while (sqLiteCursor.moveToNext()) {
				returnValue = sqLiteCursor.getInt(0);
				returnValues.add(returnValue);
			}

		} catch (Exception e) {
			LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
		} finally {
			if (sqLiteCursor != null) {
				sqLiteCursor.close();
			}
		}
		return returnValues;
	}

	@ScriptCallable
	public static HashMap<String, Object> selectRow(String sql) {
		return selectRow(sql, null);
	}

	@ScriptCallable
	public static HashMap<String, Object> selectRow(String sql, Object[] bindValues) {
		List<HashMap<String, Object>> objects = selectObjects(sql, bindValues);
		// Gives the first row's column map, or null when the query returns no rows or fails before
		// any row is read.
		return objects != null && !objects.isEmpty() ? objects.get(0) : null;
	}

	@ScriptCallable
	public static List<HashMap<String, Object>> selectObjects(String sql) {
		return selectObjects(sql, null);
	}

	/**
	 * Returns one HashMap per row, keyed by column name, in row order. BLOB columns come back as
	 * byte[] and every other column as the cursor's string form. Two columns with the same name
	 * share one key, so the later column's value replaces the earlier one.
	 */
	@ScriptCallable
	public static List<HashMap<String, Object>> selectObjects(String sql, Object[] bindValues) {
		SQLiteCursor sqLiteCursor = null;

		List<HashMap<String, Object>> returnValues = new ArrayList<HashMap<String, Object>>();

		try {
			sqLiteCursor = DataModel.getInstance()
					.getWritableDatabase()
					.rawQuery(sql, convert(bindValues));

			HashMap<String, Object> values;
			while (sqLiteCursor.moveToNext()) {
				values = new HashMap<String, Object>();
				for (int i = 0; i < sqLiteCursor.getColumnCount(); i++) {
					String columnName = sqLiteCursor.getColumnName(i);

					Object value = null;
					SQLiteCursor.Type columnType = sqLiteCursor.getColumnType(i);
					// A BLOB that reads as null falls through to the string read below.
					if (columnType != null) {
						if (columnType.equals(SQLiteCursor.Type.BLOB)) {
							byte[] blobData = sqLiteCursor.getBlob(i);
							if (blobData != null) {
								value = blobData;
							}

						}
					}

					if (value == null) {
						// A column that cannot be read as text is logged and stored as null, and
						// the rest of the row is still read.
						try {
							value = sqLiteCursor.getString(i);
						} catch (Exception e) {
							LOG.warn(SQL.class, "Exception for string: " + sql, e);
						}
					}
					values.put(columnName, value);
				}
				returnValues.add(values);
			}

		} catch (Exception e) {
			LOG.errorShowAlert(SQL.class, "Failed to run sql: " + sql, e);
		} finally {
			if (sqLiteCursor != null) {
				sqLiteCursor.close();
			}
		}
		return returnValues;
	}

	@ScriptCallable
	public static void execute(String sql) {
		execute(sql, null);
	}

	@ScriptCallable
	public static void executeFunction(String statements) {
		// Wraps the text in a SELECT, so "foo(1)" runs as "SELECT foo(1)". The null returnClass
		// means the result is discarded, and failures are only logged.
		selectObject("SELECT " + statements, new Object[]{}, null);
	}

	@ScriptCallable
	public static void execute(String sql, Object[] bindValues) {
		// Bind values are normalised only when some are given. Unlike the select methods,
		// exceptions from execSQL are not caught here.
		if (bindValues != null && bindValues.length > 0) {
			bindValues = remapBindValues(sql, bindValues);
			DataModel.getInstance().getWritableDatabase().execSQL(sql, bindValues);
		} else {
			DataModel.getInstance().getWritableDatabase().execSQL(sql);
		}
	}

	/**
	 * Rewrites the array in place, so the caller's array changes too. Boolean becomes 1L or 0L,
	 * Integer becomes Long, Float becomes Double, and Date becomes "yyyy-MM-dd HH:mm:ss" text.
	 * byte[], String, Long and Double pass unchanged and nulls stay null. Any other type is logged
	 * and passed as is.
	 */
	private static Object[] remapBindValues(String sql, Object[] bindValues) {
		Object bindvalue;
		for (int i = 0; i < bindValues.length; i++) {
			bindvalue = bindValues[i];
			if (bindvalue != null) {
				if (bindvalue instanceof Boolean) {
					bindValues[i] = ((Boolean) bindvalue).booleanValue() ? 1L : 0L;
				} else if (bindvalue instanceof Integer) {
					bindValues[i] = ((Integer) bindvalue).longValue();
				} else if (bindvalue instanceof Float) {
					bindValues[i] = ((Float) bindvalue).doubleValue();
				} else if (bindvalue instanceof Date) {
					synchronized (dateFormat) {
						bindValues[i] = dateFormat.format((Date) bindvalue);
					}
				} else if (bindvalue instanceof byte[]) {
					// Nothing needed
				} else if (bindvalue instanceof String) {
					// Nothing needed
				} else if (bindvalue instanceof Long) {
					// Nothing needed
				} else if (bindvalue instanceof Double) {
					// Nothing needed
				} else {
					LOG.warn(SQL.class, "Invalid bind value with no special handler: " + bindValues[i].getClass() + " SQL: " + sql);
				}
			}
		}
		return bindValues;
	}

	/**
	 * Turns each bind value into its toString text for rawQuery, so 7 binds as "7" and true as
	 * "true". Null entries become "" and are also written back into the caller's array. A null
	 * array stays null.
	 */
	private static String[] convert(Object[] objects) {
		String[] strings = null;
		if (objects != null) {
			strings = new String[objects.length];
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null) {
					objects[i] = "";
				}
				strings[i] = objects[i].toString();
			}
		}
		return strings;
	}

	@ScriptCallable
	public static void execute(String[] statements) {
		DataModel.getInstance().getWritableDatabase().execSQL(statements);
	}

}
