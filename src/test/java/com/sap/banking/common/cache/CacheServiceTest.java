/*
 * Tests CacheService against named caches from CacheConstants: put, get and remove, item
 * operations on cached lists, per-entry write locks, disabling a cache, and the per-entry property
 * map kept beside a cache in Hazelcast. Keys are random UUIDs so tests do not share entries, and
 * most tests remove what they put. Caches are shared with the rest of the server, so settings such
 * as a disabled cache are restored in finally blocks.
 */
package com.sap.banking.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cache.util.beans.CacheEntryPropertyKey;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

class CacheServiceTest {

    private static CacheService service() {
        // The cast gives access to the implementation's own methods and fails with
        // ClassCastException if another ICacheService is configured.
        return (CacheService) TestServer.bean(ICacheService.class);
    }

    private static String key() {
        return "k-" + UUID.randomUUID();
    }

    @Test
    void putsGetsReplacesAndRemovesEntriesOfANamedCache() throws Exception {
        CacheService cs = service();
        String cache = CacheConstants.TEMP_TRANSACTION;
        String key = key();
        assertTrue(cs.isRegistered(cache));
        assertTrue(cs.isEnabled(cache));
        // put returns the previous value: null for a new key, then "one" when it is replaced.
        assertNull(cs.put(cache, key, "one"));
        assertEquals("one", cs.get(cache, key));
        assertEquals("one", cs.put(cache, key, "two"));
        assertTrue(cs.keySet(cache).contains(key));
        assertEquals("two", cs.remove(cache, key));
        assertNull(cs.get(cache, key));
        cs.put(cache, key, "three");
        // After delete, contains shows the entry is gone.
        cs.delete(cache, key);
        assertFalse(cs.contains(cache, key));
    }

    @Test
    void itemOperationsChangeTheCachedListInPlaceAndMarkTheEntryModified() throws Exception {
        CacheService cs = service();
        String cache = CacheConstants.SECURITY_CONTEXT;
        String key = key();
        // A mutable list is needed because the item operations change the cached list itself.
        cs.put(cache, key, new ArrayList<>(List.of("a", "b")));
        try {
            assertFalse(cs.getModifiedKeys(cache).contains(key));
            assertTrue(cs.addCacheItem(cache, key, "c"));
            assertTrue(cs.updateCacheItem(cache, key, "a"));
            assertTrue(cs.removeCacheItem(cache, key, "b"));
            // Removing an item that is not in the list returns false.
            assertFalse(cs.removeCacheItem(cache, key, "x"));
            assertEquals("c", cs.getCacheItem(cache, key, "c"));
            // Starting from [a, b], adding c gives [a, b, c], the update moves a to the end giving
            // [b, c, a], and removing b leaves [c, a].
            assertEquals(List.of("c", "a"), cs.get(cache, key));
            assertTrue(cs.getModifiedKeys(cache).contains(key));
        } finally {
            cs.remove(cache, key);
        }
    }

    @Test
    void aWriteLockHoldsBackOtherWritersOfTheEntryUntilReleased() throws Exception {
        CacheService cs = service();
        String cache = CacheConstants.TEMP_TRANSACTION;
        String key = key();
        // The test thread holds the entry's write lock, so the put on another thread must wait.
        cs.getWriteLock(cache, key);
        CompletableFuture<Object> writer = CompletableFuture.supplyAsync(() -> {
            try {
                return cs.put(cache, key, "late");
            } catch (CacheServiceException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            assertTrue(cs.isKeyLocked(cache, key));
            // After 300 ms the writer is still not done, so its put is blocked.
            Thread.sleep(300);
            assertFalse(writer.isDone());
        } finally {
            // Released in finally so that a failed assertion does not leave the key locked and the
            // writer hanging.
            cs.releaseLock(cache, key);
        }
        writer.get(10, TimeUnit.SECONDS);
        assertFalse(cs.isKeyLocked(cache, key));
        // Getting "late" back proves the blocked put completed after the release.
        assertEquals("late", cs.remove(cache, key));
    }

    @Test
    void aDisabledCacheServesAndKeepsNothingAndAnUnknownOneFails() throws Exception {
        CacheService cs = service();
        String cache = CacheConstants.BANKING_ACCOUNTS;
        String key = key();
        cs.put(cache, key, "kept");
        cs.disableCache(cache);
        try {
            assertFalse(cs.isEnabled(cache));
            assertNull(cs.get(cache, key));
            // Both get and put return null while the cache is disabled.
            assertNull(cs.put(cache, key, "lost"));
            // Taking a write lock on a disabled cache throws.
            assertThrows(CacheServiceException.class, () -> cs.getWriteLock(cache, key));
        } finally {
            // Re-enabled in finally because other tests use the same cache.
            cs.enableCache(cache);
        }
        // This member also receives its own disable and enable notifications, in that order, and
        // may take the disable after enableCache has returned.
        long end = System.currentTimeMillis() + 10_000;
        while (!cs.isEnabled(cache) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(cs.isEnabled(cache));
        // A size of 0 shows that the entry put before the cache was disabled was dropped, not just
        // hidden.
        assertEquals(0, cs.getSize(cache));
        assertFalse(cs.isRegistered("cache_Unknown"));
        // A cache name that is not registered makes even a get throw.
        assertThrows(CacheServiceException.class, () -> cs.get("cache_Unknown", key));
    }

    @Test
    void evictingAnEntryDropsItsPropertyEntry() throws Exception {
        CacheService cs = service();
        String key = key();
        HazelcastInstance hz = TestServer.bean("hazelcastInstance_1", HazelcastInstance.class);
        // The property map's name is this prefix followed by the cache name.
        IMap<Object, Object> properties =
                hz.getMap("com.sap.banking.platform.cache.cacheproperty_" + CacheConstants.SECURITY_CONTEXT);
        cs.put(CacheConstants.SECURITY_CONTEXT, key, "v");
        assertTrue(properties.containsKey(new CacheEntryPropertyKey<>(key)));
        // Evicts directly on the Hazelcast map, bypassing the service, so only the eviction can
        // remove the property entry.
        hz.getMap(CacheConstants.SECURITY_CONTEXT).evict(key);
        // Polls because the property entry is removed some time after the eviction.
        long end = System.currentTimeMillis() + 10_000;
        while (properties.containsKey(new CacheEntryPropertyKey<>(key)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(properties.containsKey(new CacheEntryPropertyKey<>(key)));
        cs.remove(CacheConstants.SECURITY_CONTEXT, key);
    }
}
