package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.exceptions.DistributedQueryException;

import java.util.Set;

/**
 * Queries and direct writes on the distributed cache maps.
 */
public interface DistributedQueryService {

    /**
     * @return the values of the named map that match the SQL-like predicate
     */
    <K, V> Set<V> executeQuery(String cacheName, String query) throws DistributedQueryException;

    /**
     * Puts a value straight into the named map.
     *
     * @return the previous value, or null
     */
    <K, V> V putCacheItem(String cacheName, K key, V value) throws CacheServiceException;
}
