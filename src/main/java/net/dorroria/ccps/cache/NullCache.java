/*
 * Implements Cache with every operation a no-op, so it can stand in wherever a Cache is expected
 * but nothing should be kept: puts and clears discard their input, and setSubCache and setEnabled
 * ignore their arguments.
 */
package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

/**
 * The Class NullCache.
 * 
 * @param <V>
 *            the value type
 */
public final class NullCache<V> implements Cache<V> {

	/**
	 * Instantiates a new null cache.
	 */
	public NullCache() {

	}

	@Override
	public final void setSubCache(Cache<V> cache) {
	}

	@Override
	public final void clear() {

	}

	@Override
	public final V get(String key) {
		// Every lookup is a miss, whatever key is given, because nothing is ever stored.
		return null;
	}

	@Override
	public final void put(String key, V value) {

	}

	@Override
	public final void put(String key, V value, Date expiry) {
	}

	@Override
	public final void put(CacheObject<V> object) {

	}

	@Override
	public final void put(Set<CacheObject<V>> object) {

	}

	@Override
	public final void clear(String key) {

	}

	@Override
	public final void setEnabled(Boolean enabled) {

	}
}
