/*
 * Runs one persisted user session entry through the session lock adapter: persist, fetch by cache
 * key and by token key, update, and delete. The cache key and token are random, so the entry
 * cannot clash with rows from other runs. The boolean passed to fetchEventFromTableByTokenKey
 * decides whether an INACTIVE entry is returned: with true it is not, and with false it is.
 */
package com.sap.banking.cacheadmin.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry.SessionStatus;
import com.sap.banking.common.cache.interfaces.UserSessionLockAdapter;
import com.sap.banking.initializers.TestServer;

class UserSessionLockAdapterImplTest {

    @Test
    void persistsFetchesUpdatesAndDeletesASessionEntry() throws Exception {
        UserSessionLockAdapter adapter = TestServer.bean(UserSessionLockAdapter.class);
        // The key starts with the profile id 42 given below, and the UUID suffix keeps it unique.
        String key = "42-1-" + UUID.randomUUID();
        String token = "token-" + UUID.randomUUID();
        PersistentUserSessionEntry entry = new PersistentUserSessionEntry();
        entry.setCacheKey(key);
        entry.setProfileId("42");
        entry.setChannelId("WEB");
        entry.setSessionStatus(SessionStatus.ACTIVE);
        entry.setTokenKey(token);
        entry.setAgentId("agent");
        entry.setTokenId("msisdn");
        entry.setCsrfToken("csrf");
        entry.setEncryptionKeySet(Map.of("k", "v"));
        entry.setLocale("en_US");
        adapter.persistSessionEntry(entry);

        // Reading back by cache key shows the profile, channel, token and status were stored.
        PersistentUserSessionEntry byKey = adapter.fetchEventFromTable(key);
        assertEquals("42", byKey.getProfileId());
        assertEquals("WEB", byKey.getChannelId());
        assertEquals(token, byKey.getTokenKey());
        assertEquals(SessionStatus.ACTIVE, byKey.getSessionStatus());
        PersistentUserSessionEntry byToken = adapter.fetchEventFromTableByTokenKey(token, true);
        assertEquals(key, byToken.getCacheKey());
        assertEquals("csrf", byToken.getCsrfToken());
        // The encryption key set comes back as an equal map, so it survives storage and reading.
        assertEquals(Map.of("k", "v"), byToken.getEncryptionKeySet());
        assertEquals("en_US", byToken.getLocale());

        entry.setSessionStatus(SessionStatus.INACTIVE);
        entry.setChannelId("MOBILE");
        // The update writes the new status and channel onto the row with the same cache key.
        adapter.updateSessionEntry(entry);
        // With true, the entry is not found once it is INACTIVE.
        assertNull(adapter.fetchEventFromTableByTokenKey(token, true));
        PersistentUserSessionEntry updated = adapter.fetchEventFromTableByTokenKey(token, false);
        assertEquals(SessionStatus.INACTIVE, updated.getSessionStatus());
        assertEquals("MOBILE", updated.getChannelId());

        adapter.deleteSessionEvent(key);
        // After the delete, fetching by cache key gives null.
        assertNull(adapter.fetchEventFromTable(key));
    }
}
