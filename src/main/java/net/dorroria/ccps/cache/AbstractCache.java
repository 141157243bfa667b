/*
 * Base for layered caches: each put either stores locally through the subclass hook _put or, when
 * the value is null, clears the key, and then hands the same CacheObject on to an optional
 * sub-cache. In this base class, get, clear and push only consult the sub-cache. The enabled flag
 * gates every put path, and the sub-cache can be attached only once.
 */
package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

public abstract class AbstractCache<V> implements Cache<V> {

    private Converter converter;

    protected Cache subCache;

    protected Boolean enabled = true;

    /**
     * Throws on a second call, so a chain of caches cannot be rewired after it is built, and the
     * converter is reset at the same time.
     */
    public final void setSubCache(Cache<V> subCache) {
        if (this.subCache != null) {
            throw new IllegalStateException("SubCache can only be set once.");
        }

        this.subCache = subCache;
        this.converter = null;
    }

    // interface methods

    @Override
    public void clear() {
        if (subCache != null) {
            subCache.clear();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(String objectKey) {
        V retval = null;
        // With no sub-cache attached the result is null, because this base class keeps nothing of
        // its own to read.
        if (subCache != null) {
            if (converter != null) {
                subCache.get(objectKey);
                retval = (V) converter.convertForward();
            }
            else {
                retval = (V) subCache.get(objectKey);
            }
        }
        return retval;
    }

    @Override
    public final void put(String key, V object) {
        put(key, object, true);
    }

    protected final void put(String key, V object, boolean sendToSubCache) {
        // Entries stored without an expiry get a Date at Long.MAX_VALUE milliseconds, so in
        // practice they never expire.
        put(key, object, new Date(Long.MAX_VALUE), sendToSubCache);
    }

    @Override
    public final void put(String key, V object, Date expiry) {
        if (enabled) {
            put(key, object, expiry, true);
        }
    }

    private void put(String key, V object, Date expiry, boolean sendToSubCache) {
        if (enabled) {
            put(new CacheObject<V>(key, object, expiry), sendToSubCache);
        }
    }

    @Override
    public void put(final CacheObject<V> cacheObject) {
        put(cacheObject, true);
    }

    private void put(final CacheObject<V> cacheObject, boolean sendToSubCache) {
        if (enabled) {
            // A null value acts as a removal: clear(key) runs instead of _put. The null-valued
            // object is still passed to the sub-cache when forwarding applies, so the lower layer
            // sees it too.
            if (cacheObject.value == null) {
                clear(cacheObject.key);
            }
            else {
                _put(cacheObject);
            }

            if (sendToSubCache && subCache != null) {
                subCache.put(cacheObject);
            }
        }
    }

    protected abstract void _put(CacheObject<V> cacheObject);

    @Override
    public void clear(String key) {
        if (subCache != null) {
            subCache.clear(key);
        }
    }

    // other public methods

    @SuppressWarnings("unchecked")
    public void push(Set<CacheObject<V>> items) {
        if (subCache != null) {
            if (converter != null) {
                for (CacheObject<V> cacheObject : items) {
                    subCache.put(cacheObject.key, converter.convertBackward(), cacheObject.expiry);
                }
            }
            else {
                subCache.put(items);
            }
        }
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
