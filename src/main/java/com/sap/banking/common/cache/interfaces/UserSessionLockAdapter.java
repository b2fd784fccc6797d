/*
 * Declares the database access for persisted user session entries: insert, update, delete by key,
 * and lookup by key or by token key. Only the token-key lookup throws CSILException, and it can be
 * limited to active entries.
 */
package com.sap.banking.common.cache.interfaces;

import com.galtezo.csil.CSILException;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry;
import com.sap.banking.common.cache.exceptions.CacheException;

/**
 * Persists user session entries in the MBK_SECURE_USERSESSION table.
 */
public interface UserSessionLockAdapter {

    void persistSessionEntry(PersistentUserSessionEntry sessionLockEvent) throws CacheException;

    PersistentUserSessionEntry fetchEventFromTable(String key) throws CacheException;

    boolean deleteSessionEvent(String key) throws CacheException;

    void updateSessionEntry(PersistentUserSessionEntry sessionLockEvent) throws CacheException;

    PersistentUserSessionEntry fetchEventFromTableByTokenKey(String tokenKey, boolean activeOnly)
            throws CSILException;
}
