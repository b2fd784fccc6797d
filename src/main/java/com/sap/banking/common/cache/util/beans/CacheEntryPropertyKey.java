/*
 * Wraps a cache key so it can serve as the key of a separate property map; equality and hash come
 * only from the wrapped key.
 */
package com.sap.banking.common.cache.util.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the property map of a cache: wraps the key of the cache entry it describes.
 *
 * @param <K> type of the cache key
 */
public class CacheEntryPropertyKey<K> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;

    public CacheEntryPropertyKey(K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test ignores the type parameter, so wrappers of equal values match
        // whatever K each was declared with. A null key equals only another null key.
        if (!(obj instanceof CacheEntryPropertyKey)) {
            return false;
        }
        return Objects.equals(key, ((CacheEntryPropertyKey<?>) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "CacheEntryPropertyKey[" + key + "]";
    }
}
