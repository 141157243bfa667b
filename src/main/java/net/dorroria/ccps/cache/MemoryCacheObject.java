package net.dorroria.ccps.cache;

import java.util.Date;

/**
 * The Class MemoryCacheObject. Wrapper for in memory cache objects
 */
final class MemoryCacheObject {
	/**
	 * touched holds a System.nanoTime reading, comparable only with other nanoTime readings in the
	 * same JVM.
	 */
	Object value;
	Date expiry;
	long touched;
}
