/*
 * Holds a key, a value and an expiry; AbstractCache reads the package-private fields directly, and
 * toString leaves out a null expiry.
 */
package net.dorroria.ccps.cache;

import java.util.Date;

public final class CacheObject<V> {

    String key;

    V value;

    Date expiry;

    public CacheObject(String key, V value, Date expiry) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
    }

    @Override
    public final String toString() {
        return (expiry == null ? key : key + ":" + expiry);
    }

}
