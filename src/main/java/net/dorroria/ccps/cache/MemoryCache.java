package net.dorroria.ccps.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * The Class MemoryCache.
 *
 * @param <V>
 *            the value type
 */
public class MemoryCache<V> extends AbstractPurgingCache<V> {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.IMPL;

	/** The memory cache. */
	private final Map<String, MemoryCacheObject> MEMORY_CACHE = new HashMap<String, MemoryCacheObject>();

	/** The Read Write Lock. */
	final ReentrantReadWriteLock RWL = new ReentrantReadWriteLock(true);

	/**
	 * Instantiates a new memory cache.
	 *
	 * @param purgeLimit
	 *            the purge limit
	 * @param purgePercentage
	 *            the purge percentage
	 */
	public MemoryCache(int purgeLimit, int purgePercentage) {
		// Each instance gets its own name, so that CacheManager registers every one.
		super("Memory:" + UUID.randomUUID(), purgeLimit, purgePercentage);
	}

	@Override
	public final void put(CacheObject<V> cacheObject) {
		super.put(cacheObject);
	}

	@Override
	public final void put(Set<CacheObject<V>> cacheObjects) {
		// Each object goes through the single-object put, one at a time.
		for (CacheObject<V> cacheObject : cacheObjects) {
			super.put(cacheObject);
		}
	}

	@Override
	protected final void _put(CacheObject<V> cacheObject) {
		// A write lock is needed because a wrapper may be created and the map changed.
		Lock lock = RWL.writeLock();
		try {
			lock.lock();
			// An existing wrapper is reused and updated in place instead of being replaced.
			MemoryCacheObject memoryCacheObject = MEMORY_CACHE.get(cacheObject.key);

			if (memoryCacheObject == null) {
				memoryCacheObject = new MemoryCacheObject();
				MEMORY_CACHE.put(cacheObject.key, memoryCacheObject);
			}

			memoryCacheObject.value = valueToObject(cacheObject.value);
			memoryCacheObject.expiry = cacheObject.expiry;
			// nanoTime is used only to order entries against each other in purge, not as a
			// wall-clock time.
			memoryCacheObject.touched = System.nanoTime();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Value to object.
	 *
	 * @param value
	 *            the value
	 * @return the object
	 */
	protected Object valueToObject(V value) {
		return value;
	}

	/**
	 * Clear.
	 */
	@Override
	public final void clear() {
		Lock lock = RWL.writeLock();
		try {
			lock.lock();
			MEMORY_CACHE.clear();
		} finally {
			lock.unlock();
		}

		// Local entries are dropped before the superclass is cleared.
		super.clear();
	}

	/**
	 * Clear.
	 *
	 * @param key
	 *            the cache key
	 */
	@Override
	public final void clear(String key) {
		Lock lock = RWL.writeLock();
		try {
			lock.lock();

			MEMORY_CACHE.remove(key);
		} finally {
			lock.unlock();
		}

		super.clear(key);
	}

	/**
	 * Gets the.
	 *
	 * @param key
	 *            the cache key
	 * @return the cache item
	 */
	@Override
	public final V get(String key) {
		V result;

		Lock lock = RWL.readLock();
		try {
			lock.lock();

			MemoryCacheObject memoryCacheObject = MEMORY_CACHE.get(key);
			// A wrapper holding a null value counts as a miss.
			result = (memoryCacheObject != null && memoryCacheObject.value != null)
					? objectToValue(memoryCacheObject.value) : null;

			// Only hits refresh touched, which decides the least-recently-touched order in purge.
			if (result != null) {
				memoryCacheObject.touched = System.nanoTime();
			}
		} finally {
			lock.unlock();
		}

		// On a local miss the superclass is asked, and a found value is copied back into memory.
		if (result == null) {
			result = super.get(key);

			if (result != null) {
				put(key, result, false);
			}
		}

		return result;
	}

	/**
	 * Object to value.
	 *
	 * @param obj
	 *            the obj
	 * @return the vs the value
	 */
	@SuppressWarnings("unchecked")
	protected V objectToValue(Object obj) {
		return (V) obj;
	}

	/**
	 * Purge.
	 *
	 * @param numberToPurge
	 *            the number to purge
	 */
	@Override
	protected final void purge(int numberToPurge) {
		LOG.debug(MemoryCache.class, "purge:" + numberToPurge);

		Date now = new Date();

		Set<String> toDelete = new HashSet<String>();

		// Expired keys are only collected under the read lock. They are removed after it is
		// released, because clear(key) takes the write lock, and a ReentrantReadWriteLock read
		// lock cannot be upgraded without deadlocking.
		Lock lock = RWL.readLock();
		try {
			lock.lock();

			for (Map.Entry<String, MemoryCacheObject> entry : MEMORY_CACHE.entrySet()) {
				if (entry.getValue().expiry.before(now)) {
					toDelete.add(entry.getKey());
				}
			}
		} finally {
			lock.unlock();
		}

		for (String key : toDelete) {
			clear(key);
		}

		// Expired removals count toward the quota. For example, numberToPurge 50 with 12 expired
		// pushes the 38 least recently touched entries.
		int remaining = numberToPurge - toDelete.size();

		Set<CacheObject<V>> toPushCacheObjects = null;

		if (remaining > 0) {
			toPushCacheObjects = new HashSet<CacheObject<V>>();

			lock = RWL.readLock();
			ArrayList<Map.Entry<String, MemoryCacheObject>> memoryCacheObjects;
			final Map<String, Long> touchedSnapshot = new HashMap<String, Long>();
			try {
				lock.lock();
				// The entries and their touched values are copied under the lock so sorting runs
				// without holding it, on keys that cannot change mid-sort.
				memoryCacheObjects = new ArrayList<Map.Entry<String, MemoryCacheObject>>(MEMORY_CACHE.entrySet());
				for (Map.Entry<String, MemoryCacheObject> entry : memoryCacheObjects) {
					touchedSnapshot.put(entry.getKey(), entry.getValue().touched);
				}
			} finally {
				lock.unlock();
			}

			Collections.sort(memoryCacheObjects, new Comparator<Map.Entry<String, MemoryCacheObject>>() {
				@Override
				public final int compare(Map.Entry<String, MemoryCacheObject> o1,
						Map.Entry<String, MemoryCacheObject> o2) {
					// Ascending touched order puts the oldest entries first.
					return Long.compare(touchedSnapshot.get(o1.getKey()), touchedSnapshot.get(o2.getKey()));
				}
			});

			for (Map.Entry<String, MemoryCacheObject> cacheEntry : memoryCacheObjects) {
				if (toPushCacheObjects.size() < remaining) {
					toPushCacheObjects.add(new CacheObject<V>(
							cacheEntry.getKey(), objectToValue(cacheEntry.getValue().value),
							cacheEntry.getValue().expiry));
				} else {
					break;
				}
			}
		}

		if (toPushCacheObjects != null && toPushCacheObjects.size() > 0) {
			push(toPushCacheObjects);
		}
	}

	/**
	 * Push.
	 *
	 * @param toPush
	 *            the to push
	 */
	@Override
	public final void push(Set<CacheObject<V>> toPush) {
		// Here pushing only removes the keys from the memory map.
		Lock lock = RWL.writeLock();
		try {
			lock.lock();
			for (CacheObject<V> object : toPush) {
				MEMORY_CACHE.remove(object.key);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	@Override
	protected final int getSize() {
		Lock lock = RWL.readLock();
		try {
			lock.lock();
			return MEMORY_CACHE.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Gets the purge task.
	 *
	 * @return the purge task
	 */
	@Override
	protected final AbstractPurgingCache.PurgeTask<V> getPurgeTask() {
		// A random suffix keeps each task id distinct.
		return new MemoryPurgeTask<V>("MemoryCache PurgeTask : " + UUID.randomUUID().toString(), this);
	}

	/**
	 * The Class MemoryPurgeTask.
	 *
	 * @param <V>
	 *            the value type
	 */
	public final static class MemoryPurgeTask<V> extends PurgeTask<V> {

		/**
		 * Instantiates a new memory purge task.
		 *
		 * @param id
		 *            the id
		 * @param cache
		 *            the cache
		 */
		public MemoryPurgeTask(String id, AbstractPurgingCache<V> cache) {
			super(id, 1000L, cache);
		}

		@Override
		final int getMaxBackgroundCount() {
			return 10;
		}

	}

}
