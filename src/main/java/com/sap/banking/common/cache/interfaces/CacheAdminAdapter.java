/*
 * Persists, reads back and deletes the cache statistics of a cluster, all keyed by cluster name.
 * Each call also takes an extra map and may throw any Exception.
 */
package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.Statistic;

import java.util.List;
import java.util.Map;

/**
 * Stores the cache statistics of a cluster in the CACHE_STATISTICS table.
 */
public interface CacheAdminAdapter {

    void storeCacheStatistics(String clusterName, String clusterStatus, List<Statistic> statistics,
            Map<String, Object> extra) throws Exception;

    List<Statistic> getCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception;

    void cleanCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception;
}
