/*
 * Runs CacheEntryModifier entry processors on a list cached through the cache service, showing
 * which operations report success and how each one changes the list.
 */
package com.sap.banking.common.cache.util.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cache.util.processors.CacheEntryModifier.CacheEntryOperationType;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

class CacheEntryModifierTest {

    @Test
    void changesTheCachedListOnTheOwningMember() throws Exception {
        ICacheService cs = TestServer.bean(ICacheService.class);
        String key = "mod-" + UUID.randomUUID();
        // The list is wrapped in ArrayList because List.of alone would be immutable and the
        // processors change the cached list.
        cs.put(CacheConstants.TEMP_TRANSACTION, key, new ArrayList<>(List.of("a", "b")));
        // The same map is opened on the first Hazelcast member, and its values are held as
        // CacheEntry wrappers, so executeOnKey runs each processor on whichever member owns the
        // key.
        IMap<String, CacheEntry<List<String>>> map =
                TestServer.bean("hazelcastInstance_1", HazelcastInstance.class).getMap(CacheConstants.TEMP_TRANSACTION);
        try {
            assertEquals(true, map.executeOnKey(key, new CacheEntryModifier<>("c", CacheEntryOperationType.ADD)));
            assertEquals(true, map.executeOnKey(key, new CacheEntryModifier<>("a", CacheEntryOperationType.UPDATE)));
            assertEquals(true, map.executeOnKey(key, new CacheEntryModifier<>("b", CacheEntryOperationType.REMOVE)));
            assertEquals(false, map.executeOnKey(key, new CacheEntryModifier<>("x", CacheEntryOperationType.UPDATE)));
            // Trace of the list: [a, b], ADD c gives [a, b, c], UPDATE a gives [b, c, a], REMOVE b
            // gives [c, a]; the UPDATE of x, which is absent, returns false and changes nothing.
            assertEquals(List.of("c", "a"), cs.get(CacheConstants.TEMP_TRANSACTION, key));
            // Once the value is a string and no longer a list, ADD returns false.
            cs.put(CacheConstants.TEMP_TRANSACTION, key, "not a list");
            assertEquals(false, map.executeOnKey(key, new CacheEntryModifier<>("c", CacheEntryOperationType.ADD)));
        } finally {
            // The key is removed in finally so that a failed assertion does not leave it in the
            // shared cache.
            cs.remove(CacheConstants.TEMP_TRANSACTION, key);
        }
    }
}
