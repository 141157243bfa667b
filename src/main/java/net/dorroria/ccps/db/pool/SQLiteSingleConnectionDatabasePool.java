package net.dorroria.ccps.db.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Keeps one open connection per path. The handles it gives out are proxies whose close() leaves
 * the connection open, so ATTACHed schemas and last_insert_rowid() survive between handles.
 * releasePooledDatabase/releaseAllPooledDatabases close the connections. SpatiaLite is enabled
 * on every new connection; the largeBlobs choice of the handle that opens it applies.
 */
public final class SQLiteSingleConnectionDatabasePool implements SQLiteDatabasePool {
	private static final Logger LOG = LoggerFactory.IMPL;
	private final Map<String, SQLiteDatabase> connections = new HashMap<String, SQLiteDatabase>();

	/**
	 * The connection is opened by the first call through a handle, so a handle nothing uses (such
	 * as the one initGeoPackage takes for a folder of GeoPackages) opens nothing.
	 */
	@Override
	public SQLiteDatabase getPooledDatabase(final String path, final boolean largeBlobs) throws SQLException {
		return (SQLiteDatabase) Proxy.newProxyInstance(SQLiteDatabase.class.getClassLoader(), new Class<?>[] { SQLiteDatabase.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("close") && method.getParameterTypes().length == 0) {
					return null;
				}
				try {
					return method.invoke(connection(path, largeBlobs), args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	private synchronized SQLiteDatabase connection(String path, boolean largeBlobs) throws SQLException {
		SQLiteDatabase db = connections.get(path);
		if (db == null) {
			// Read/write, create if necessary; a path that cannot be opened (a folder) fails as the
			// handle's own SQLException
			try {
				db = SQLiteDatabaseFactory.openDatabase(path, 0x10000000, largeBlobs);
			} catch (org.sqlite.database.SQLException e) {
				throw new SQLException(e.getMessage(), e);
			}
			connections.put(path, db);
			// A SpatiaLite failure is only logged; reading needs no SpatiaLite.
			try {
				GeoPackageManager.enableSpatialite(db);
			} catch (SQLException e) {
				LOG.error(SQLiteSingleConnectionDatabasePool.class, e.getMessage(), e);
			}
		}
		return db;
	}

	@Override
	public synchronized void releasePooledDatabase(final String path) {
		final SQLiteDatabase db = connections.remove(path);
		if (db != null) {
			db.close();
		}
	}

	@Override
	public synchronized void releaseAllPooledDatabases() {
		for (SQLiteDatabase db : connections.values()) {
			db.close();
		}
		connections.clear();
	}
}
