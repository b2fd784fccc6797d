/*
 * Exercises CacheStoreService against the CACHE_STORE table: storing, loading, replacing and
 * deleting an entry by cache name and key, and purging by age. Every entry is built by the entry
 * helper under one cache name. Lookups and deletes pass a null object because only the key
 * identifies the row. The purge test backdates LAST_UPDATED with direct SQL before calling purge,
 * so entry age is set without waiting.
 */
package com.sap.banking.common.cachestore.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.galtezo.beans.SecureUser;
import com.sap.banking.common.cache.beans.CacheStore;
import com.sap.banking.common.cachestore.services.interfaces.CacheStoreService;
import com.sap.banking.commonutil.adapters.cachestore.CacheStoreAdapterImpl;
import com.sap.banking.initializers.TestServer;

class CacheStoreServiceImplTest {

    private static final String CACHE = "cache_StoreTest";

    /**
     * Builds an entry for the shared cache name; the object is null when the entry only identifies
     * a row to load or delete.
     */
    private static CacheStore entry(String key, Object object) {
        CacheStore store = new CacheStore(CACHE, key);
        store.setCacheObject(object);
        return store;
    }

    @Test
    void storesLoadsReplacesAndDeletesACachedObject() throws Exception {
        // An update with no properties keeps the store enabled.
        TestServer.bean("cacheStoreAdapter", CacheStoreAdapterImpl.class).updateConfiguration(null);
        CacheStoreService service = TestServer.bean(CacheStoreService.class);
        SecureUser user = new SecureUser();
        // A random key keeps this test's row apart from any other row in the table.
        String key = UUID.randomUUID().toString();
        assertTrue(service.store(user, entry(key, new ArrayList<>(List.of("a"))), new HashMap<>()));
        assertEquals(List.of("a"), service.load(user, entry(key, null), new HashMap<>()));
        // Storing again under the same key replaces the value, even when its type changes from a
        // list to a string.
        assertTrue(service.store(user, entry(key, "b"), new HashMap<>()));
        assertEquals("b", service.load(user, entry(key, null), new HashMap<>()));
        assertTrue(service.delete(user, entry(key, null), new HashMap<>()));
        assertNull(service.load(user, entry(key, null), new HashMap<>()));
        // Deleting a key that is already gone returns false, so delete reports whether a row was
        // removed.
        assertFalse(service.delete(user, entry(key, null), new HashMap<>()));
    }

    @Test
    void purgesByTheGivenAgeOrElseByTheRetentionSetting() throws Exception {
        CacheStoreService service = TestServer.bean(CacheStoreService.class);
        String old = UUID.randomUUID().toString();
        String recent = UUID.randomUUID().toString();
        service.store(null, entry(old, "old"), new HashMap<>());
        service.store(null, entry(recent, "recent"), new HashMap<>());
        ageInDays(old, 40);
        ageInDays(recent, 10);
        // An age of 0 falls back to the retention setting; the test expects that setting to remove
        // the 40-day-old entry and keep the 10-day-old one.
        service.purge(null, 0, new HashMap<>());
        assertNull(service.load(null, entry(old, null), new HashMap<>()));
        assertEquals("recent", service.load(null, entry(recent, null), new HashMap<>()));
        // An explicit age of 5 days overrides the setting and removes the 10-day-old entry.
        service.purge(null, 5, new HashMap<>());
        assertNull(service.load(null, entry(recent, null), new HashMap<>()));
    }

    private static void ageInDays(String key, int days) throws Exception {
        try (Connection con = TestServer.bean(DataSource.class).getConnection();
                PreparedStatement stmt = con.prepareStatement(
                        "UPDATE CACHE_STORE SET LAST_UPDATED = now() - make_interval(days => ?) WHERE CACHE_KEY = ?")) {
            stmt.setInt(1, days);
            stmt.setString(2, key);
            // Exactly one row must change, which proves that store wrote a row under this unique
            // key.
            assertEquals(1, stmt.executeUpdate());
        }
    }
}
