/*
 * Stores each value in its own file under the cache directory and keeps a per-cache SQLite table
 * that maps each key to that file's name, its last access time, an access count and its expiry.
 * Subclasses supply read and write to turn a file into a value and back. _put removes any old
 * entry for the key, writes a new file and inserts a row. get finds the file name, reads it and
 * updates the access time. purge removes expired rows first, then the least recently accessed
 * ones, deleting their files as well. A put with a null value acts as clear(key).
 */
package net.dorroria.ccps.cache;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * The Class PersistentCache.
 *
 * @param <V>
 *            the value type
 */
public abstract class PersistentCache<V> extends AbstractPurgingCache<V> {

	private File dir;

	private final String CACHE_TABLE_NAME;

	private final String GET_CACHE_SIZE_SQL;

	private final String SELECT_ALL_FILENAMES_SQL;

	private final String SELECT_FILENAME_BY_KEY_SQL;

	@SuppressWarnings("unused")
	private final String SELECT_ALL_KEYS_SQL;

	private final String TOUCH_SQL;

	private final String STORE_SQL;

	/**
	 * Instantiates a new persistent cache.
	 *
	 * @param name
	 *            the name
	 * @param purgeLimit
	 *            the purge limit
	 */
	public PersistentCache(String name, int purgeLimit) {
		// The purge percentage is fixed at 10 for every persistent cache; only the limit comes
		// from the caller.
		super(name, purgeLimit, 10);
		// The key column is the primary key, so the table holds at most one row per key;
		// access_count starts at 1 when a row is inserted.
		DataModel.getInstance().getWritableDatabase()
				.execSQL(
						"CREATE TABLE IF NOT EXISTS a_cache_[CACHE_NAME] (key TEXT PRIMARY KEY, filename TEXT, access_count INTEGER default 1, access INTEGER, expiry INTEGER)"
								.replace("[CACHE_NAME]", name));
		DataModel.getInstance().getWritableDatabase()
				.execSQL(
						"CREATE INDEX IF NOT EXISTS c_exp_[CACHE_NAME]_idx ON a_cache_[CACHE_NAME](expiry)"
								.replace("[CACHE_NAME]", name));
		DataModel.getInstance().getWritableDatabase()
				.execSQL(
						"CREATE INDEX IF NOT EXISTS c_acc_[CACHE_NAME]_idx ON a_cache_[CACHE_NAME](access)"
								.replace("[CACHE_NAME]", name));
		// Every stored file name is resolved relative to this directory.
		dir = EnvironmentFactory.getCacheDirectory();

		CACHE_TABLE_NAME = "a_cache_" + name;
		GET_CACHE_SIZE_SQL = "SELECT count(*) FROM a_cache_" + name;
		SELECT_ALL_FILENAMES_SQL = "SELECT filename FROM a_cache_" + name;
		SELECT_FILENAME_BY_KEY_SQL = "SELECT filename FROM a_cache_" + name
				+ " WHERE key = ?";
		SELECT_ALL_KEYS_SQL = "SELECT key FROM a_cache_" + name;
		// Bumps access_count and sets access to the given millisecond time, which is the column
		// purge sorts on.
		TOUCH_SQL = "UPDATE a_cache_" + name + " SET access_count = access_count + 1, access = ? WHERE key = ?";
		STORE_SQL = "INSERT INTO a_cache_" + name + " (key, filename, access_count, access, expiry)"
				+ " VALUES (?, ?, 1, ?, ?)";
	}

	@Override
	public final synchronized void put(CacheObject<V> cacheObject) {
		// Storing null is treated as removing the key, so a row never points at a file written
		// from a null value.
		if (cacheObject.value == null) {
			clear(cacheObject.key);
		} else {
			_put(cacheObject);
		}
	}

	/**
	 * Read.
	 *
	 * @param file
	 *            the file
	 * @return the v
	 */
	protected abstract V read(File file);

	@Override
	public final void clear() {
		net.dorroria.ccps.obj.datamodel.Database writableDatabase = DataModel.getInstance()
				.getWritableDatabase();

		Set<String> set = new HashSet<String>();

		net.dorroria.ccps.db.SQLiteCursor cursor = null;
		try {
			// File names are collected before the rows are deleted, because the table is the only
			// place that records them.
			cursor = writableDatabase.rawQuery(SELECT_ALL_FILENAMES_SQL, null);
			while (cursor.moveToNext()) {
				set.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		writableDatabase.delete(CACHE_TABLE_NAME, "1=1", null);

		for (String s : set) {
			if (s != null) {
				new File(dir, s).delete();
			}
		}

		super.clear();
	}

	/**
	 * Write.
	 *
	 * @param file
	 *            the file
	 * @param value
	 *            the value
	 */
	protected abstract void write(File file, V value);

	@Override
	public final void put(Set<CacheObject<V>> cacheObjects) {
		for (CacheObject<V> cacheObject : cacheObjects) {
			put(cacheObject);
		}
	}

	@Override
	protected final int getSize() {
		int size = 0;

		net.dorroria.ccps.obj.datamodel.Database db = DataModel.getInstance()
				.getWritableDatabase();

		net.dorroria.ccps.db.SQLiteCursor cursor = null;
		try {
			cursor = db.rawQuery(GET_CACHE_SIZE_SQL, null);
			if (cursor.moveToNext()) {
				size = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return size;
	}

	@Override
	protected final void purge(int numberToPurge) {
		net.dorroria.ccps.obj.datamodel.Database db = DataModel.getInstance()
				.getWritableDatabase();

		net.dorroria.ccps.db.SQLiteCursor cursor = null;

		Set<String> toDelete = new HashSet<String>();

		// Milliseconds, the same unit _put stores through expiry.getTime(), so the expiry
		// comparisons below line up.
		long now = System.currentTimeMillis();

		Set<String> expired = new HashSet<String>();
		try {
			cursor = db.rawQuery(
					"SELECT filename FROM a_cache_" + name + " WHERE expiry < " + now,
					null);
			while (cursor.moveToNext()) {
				expired.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		toDelete.addAll(expired);

		// Expired rows are deleted here directly; their file names stay in toDelete so that the
		// files are removed further down.
		db.delete(CACHE_TABLE_NAME, "expiry < " + now, null);

		Set<String> oldest = new HashSet<String>();
		// With numberToPurge 25 and 10 expired rows, the 15 rows with the smallest access time are
		// taken; with 30 expired rows, remaining is -5 and no further rows are selected.
		int remaining = numberToPurge - expired.size();
		// a negative LIMIT would select every entry
		if (remaining > 0) {
			try {
				cursor = db.rawQuery("SELECT filename FROM a_cache_" + name
						+ " ORDER BY access LIMIT " + remaining, null);

				while (cursor.moveToNext()) {
					oldest.add(cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		toDelete.addAll(oldest);

		// toDelete is a set, so duplicate names collapse and the number of placeholders matches
		// the argument array; three names give "filename IN (?, ?, ?)".
		StringBuilder sb = new StringBuilder();

		sb.append("filename");
		sb.append(" IN (");

		for (int i = 0; i < toDelete.size(); i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append("?");
		}

		sb.append(")");

		db.delete(CACHE_TABLE_NAME, sb.toString(), toDelete.toArray(new String[0]));

		for (String fileName : toDelete) {
			if (fileName != null) {
				File file = new File(dir, fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	@Override
	public final V get(String key) {
		V entry = null;

		net.dorroria.ccps.db.SQLiteCursor cursor = null;
		try {
			cursor = DataModel.getInstance().getWritableDatabase()
					.rawQuery(SELECT_FILENAME_BY_KEY_SQL, new String[] { key });
			// Since key is the primary key, this loop reads at most one file.
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				entry = read(new File(dir, name));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The access time is only updated when a value was actually read, so a miss does not make
		// the row look recently used.
		if (entry != null) {
			DataModel.getInstance().getWritableDatabase().execSQL(TOUCH_SQL, new String[] {
					Long.toString(System.currentTimeMillis()), key
			});
		}

		// If nothing was read, the lookup falls through to the superclass get.
		return entry == null ? super.get(key) : entry;
	}

	@Override
	public final void clear(String key) {
		net.dorroria.ccps.obj.datamodel.Database db = DataModel.getInstance()
				.getWritableDatabase();

		net.dorroria.ccps.db.SQLiteCursor cursor = null;

		try {
			// The file names are read before the row is deleted so that the files can still be
			// found afterwards.
			cursor = db.rawQuery(SELECT_FILENAME_BY_KEY_SQL, new String[] { key });

			List<String> filesToDelete = new LinkedList<String>();

			while (cursor.moveToNext()) {
				filesToDelete.add(cursor.getString(0));
			}

			db.delete(CACHE_TABLE_NAME, "key = ?", new String[] { key });
			for (String file : filesToDelete) {
				new File(dir, file).delete();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		super.clear(key);
	}

	@Override
	protected final void _put(CacheObject<V> cacheObject) {
		synchronized (this) {
			// STORE_SQL is a plain INSERT on a primary-key column, so any existing row for this
			// key must be removed first or the insert would conflict.
			clear(cacheObject.key);

			// A fresh random name for every write keeps the new file separate from any file that
			// belonged to a previous value.
			String name = UUID.randomUUID().toString();

			// The file is written before its row is inserted.
			write(new File(dir, name), cacheObject.value);

			DataModel.getInstance().getWritableDatabase().execSQL(STORE_SQL,
					new String[] {
							cacheObject.key, name, Long.toString(System.currentTimeMillis()),
							Long.toString(cacheObject.expiry.getTime())
					});
		}
	}

	@Override
	protected final AbstractPurgingCache.PurgeTask<V> getPurgeTask() {
		// The id combines the cache name with a random UUID.
		return new PersistentPurgeTask<V>("PersistentCache PurgeTask : "
				+ name + " : " + UUID.randomUUID().toString(), this);
	}

	/**
	 * The Class PersistentPurgeTask.
	 *
	 * @param <V>
	 *            the value type
	 */
	public final static class PersistentPurgeTask<V> extends PurgeTask<V> {

		/**
		 * Instantiates a new persistent purge task.
		 *
		 * @param id
		 *            the id
		 * @param cache
		 *            the cache
		 */
		public PersistentPurgeTask(String id, AbstractPurgingCache<V> cache) {
			// Passes 5000L to PurgeTask, where MemoryCache's task passes 1000L.
			super(id, 5000L, cache);
		}

		@Override
		final int getMaxBackgroundCount() {
			// Returns -1, where MemoryPurgeTask returns 10.
			return -1;
		}
	}
}
