package net.dorroria.ccps.db;

/**
 * Usable in try-with-resources; close() throws nothing.
 */
public interface SQLiteClosable extends AutoCloseable {
	@Override
	void close();
}
