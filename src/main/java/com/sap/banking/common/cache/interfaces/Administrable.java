package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.exceptions.CacheServiceException;

/**
 * Administration of the caches of one node.
 */
public interface Administrable {

    /**
     * @return the statistics of the named cache on this node
     */
    Statistic getLocalCacheStatistics(String cacheName) throws CacheServiceException;
}
