/*
 * The map holds the entry object itself, not the data. A lookup that returns an entry with null
 * data means the key is cached with no value, while a null lookup means there is no entry.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;

/**
 * The value stored in a cache map: a wrapper around the cached data, so that null data can be
 * cached too.
 *
 * @param <V> type of the cached data
 */
public class CacheEntry<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Operations that an entry processor can perform on a collection held in a cache entry.
     */
    public enum CacheEntryOperationType {
        GET,
        ADD,
        UPDATE,
        REMOVE
    }

    /** The cached data. */
    public V data;
}
