/*
 * Declares the cache store operations at service level: load, store and delete of one CacheStore
 * for the acting user, and purge by age. Each takes an extra map and may throw any exception.
 */
package com.sap.banking.common.cachestore.services.interfaces;

import com.galtezo.beans.SecureUser;
import com.sap.banking.common.cache.beans.CacheStore;

import java.util.Map;

/**
 * Service over the cache store: cached objects saved in the database.
 */
public interface CacheStoreService {

    Object load(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    boolean store(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    boolean delete(SecureUser secureUser, CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    /**
     * Deletes the stored objects older than the given number of days; with 0 or less, the
     * system data retention setting for "CacheStore" is used.
     */
    void purge(SecureUser secureUser, int ageInDays, Map<String, Object> extra) throws Exception;
}
