/*
 * Checks the cache service's statistics path: hit and miss counts on one cache, statistics
 * gathered for every cache, and those statistics written under a cluster name, read back and
 * deleted. Each test uses a random key or cluster name so it cannot collide with other data on the
 * shared test server. Counts are compared as increments against a snapshot, never as absolute
 * values.
 */
package com.sap.banking.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

class CacheStatisticsTest {

    /**
     * The tests call the statistics methods on the concrete CacheService type, so the bean found
     * by its interface is cast; a bean of another class would throw ClassCastException here.
     */
    private static CacheService service() {
        return (CacheService) TestServer.bean(ICacheService.class);
    }

    /**
     * Statistic values are strings, so they are parsed here; a missing or non-numeric stat throws
     * NumberFormatException.
     */
    private static long stat(Statistic s, String name) {
        return Long.parseLong(s.getStat(name));
    }

    @Test
    void gathersStatisticsOfACacheAndStoresThemForACluster() throws Exception {
        CacheService cs = service();
        String cache = CacheConstants.CUSTOMER_ACTIVITY;
        String key = "stat-" + UUID.randomUUID();
        // This snapshot is taken before any access because the cache is shared with the rest of
        // the test server, and its counters may already be above zero.
        Statistic before = cs.getCacheStatistics(cache);
        cs.put(cache, key, "v");
        cs.get(cache, key);
        // This key was never put, so this get adds exactly one miss, while the get before it adds
        // exactly one hit.
        cs.get(cache, key + "-absent");
        Statistic after = cs.getCacheStatistics(cache);
        // The key is removed only after the second snapshot, so the cleanup cannot change the
        // counters being compared.
        cs.remove(cache, key);
        assertEquals(stat(before, "Hits") + 1, stat(after, "Hits"));
        assertEquals(stat(before, "Misses") + 1, stat(after, "Misses"));
        assertEquals("Enabled", after.getStat("Status"));

        String cluster = "C-" + UUID.randomUUID();
        List<Statistic> all = cs.getAllCacheStatistics();
        // The gathered list ends with the local cache's statistics, named by its cache id.
        assertEquals(cs.getLocalCache().getCacheId(), all.get(all.size() - 1).getCacheName());
        // A fresh cluster name ensures that the read below returns only the rows written here.
        cs.storeCacheStatistics(cluster, all, new HashMap<>());
        List<Statistic> stored = cs.getAllCacheStatistics(cluster, new HashMap<>());
        assertEquals(all.size(), stored.size());
        Statistic storedActivity = stored.stream().filter(s -> cache.equals(s.getCacheName())).findFirst().get();
        assertEquals(after.getStat("Hits"), storedActivity.getStat("Hits"));
        // Stored rows carry a CLUSTER_STATUS of ACTIVE, which the gathered statistics did not
        // hold.
        assertEquals("ACTIVE", storedActivity.getStat("CLUSTER_STATUS"));

        // A null options map is accepted here, as it is in the read that follows.
        cs.cleanCacheStatistics(cluster, null);
        assertTrue(cs.getAllCacheStatistics(cluster, null).isEmpty());
    }

    @Test
    void restrictCleanUpdatesTheRowsOfKnownCachesAndAddsTheOthers() throws Exception {
        CacheService cs = service();
        String cluster = "C-" + UUID.randomUUID();
        Statistic first = new Statistic("cache_A");
        first.setStat("Hits", "1");
        // The first store, with null options, writes one row for cache_A with Hits 1.
        cs.storeCacheStatistics(cluster, List.of(first), null);
        Statistic again = new Statistic("cache_A");
        again.setStat("Hits", "5");
        Statistic other = new Statistic("cache_B");
        other.setStat("Hits", "7");
        Map<String, Object> extra = new HashMap<>();
        extra.put("restrictClean", Boolean.TRUE);
        // With restrictClean set, the existing cache_A row is updated to 5 rather than duplicated,
        // and cache_B, which the cluster did not have, is added.
        cs.storeCacheStatistics(cluster, List.of(again, other), extra);
        Map<String, String> hits = new HashMap<>();
        cs.getAllCacheStatistics(cluster, null).forEach(s -> hits.put(s.getCacheName(), s.getStat("Hits")));
        // The rows are cleaned before the assertion so they are removed even when the comparison
        // fails.
        cs.cleanCacheStatistics(cluster, null);
        assertEquals(Map.of("cache_A", "5", "cache_B", "7"), hits);
    }
}
