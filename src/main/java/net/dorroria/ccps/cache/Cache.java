/*
 * Contract shared by every cache layer: keyed lookup, several put forms (plain, with expiry, a
 * prepared CacheObject or a whole set), clearing, chaining to a sub-cache and toggling it on or
 * off.
 */
package net.dorroria.ccps.cache;

import java.util.Date;
import java.util.Set;

public interface Cache<V> {

    V get(final String key);

    void put(final String key, final V value);

    void put(final String key, final V value, final Date expiry);

    void put(final CacheObject<V> cacheObject);

    void put(final Set<CacheObject<V>> items);

    void clear();

    void clear(final String key);

    void setSubCache(Cache<V> subCache);

    @SuppressWarnings("rawtypes")
    interface Visitor<V> {}

    void setEnabled(final Boolean enabled);}
