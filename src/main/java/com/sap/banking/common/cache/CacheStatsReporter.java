package com.sap.banking.common.cache;

import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.interfaces.Administrable;
import com.sap.banking.common.util.OSGIUtil;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * This Callable returns the local Statistic data of the cache node it runs on.
 */
public class CacheStatsReporter implements Callable<Statistic>, Serializable {

    /**
     * Only cacheId is serialized. The Administrable bean is looked up on the node where call runs.
     */
    private static final long serialVersionUID = 6711244217L;
    private String cacheId = null;

    /**
     * Constructor for the callable.
     *
     * @param cacheId the id of the cache whose statistics are reported
     */
    public CacheStatsReporter(String cacheId) {
        this.cacheId = cacheId;
    }

    @Override
    public Statistic call() throws Exception {
        try {
            Administrable cacheAdmin = (Administrable) OSGIUtil.getBean(Administrable.class);

            Statistic stat = cacheAdmin.getLocalCacheStatistics(this.cacheId);
            return (stat);
        } catch (Exception e) {
            CacheService.logError(e.toString());
        }
        // Any failure is logged and returns null, so callers must accept null in place of a node's
        // statistics.
        return (null);
    }
}
