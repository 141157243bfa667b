/*
 * Process-wide registry of named caches that fans out clear and enable/disable calls to every
 * registered cache. getInstance creates the single instance lazily with double-checked locking on
 * a volatile field. Each cache registered later takes on the current cachingEnabled flag.
 */
package net.dorroria.ccps.cache;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

public class CacheManager {

    private static volatile CacheManager instance;

    private Map<String, Cache<?>> caches = new HashMap<String, Cache<?>>();

    private boolean cachingEnabled = true;

    @ScriptCallable
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    @ScriptCallable
    public void clearAllCaches() {
        for (Cache<?> cache : caches.values()) {
            cache.clear();
        }
    }

    private CacheManager() {
        // empty
    }

    public final void registerCache(String cacheName, Cache<?> cache) {
        // The first cache registered under a name wins; a later one with the same name is ignored
        // and its enabled flag is left untouched.
        if (!caches.containsKey(cacheName)) {
            cache.setEnabled(cachingEnabled);
            caches.put(cacheName, cache);
        }
    }

    public final void disableCaching() {
        cachingEnabled = false;
        updateCaches();
    }

    public final void enableCaching() {
        cachingEnabled = true;
        updateCaches();
    }

    private void updateCaches() {
        for (Cache<?> cache : caches.values()) {
            cache.setEnabled(cachingEnabled);
        }
    }
}
