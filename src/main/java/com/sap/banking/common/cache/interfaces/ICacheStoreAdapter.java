/*
 * Declares the database side of the cache store: single and batch writes and deletes of CacheStore
 * rows, reading one row back, and removing rows by age. Every call takes an extra map and may
 * throw any exception.
 */
package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.CacheStore;

import java.util.List;
import java.util.Map;

/**
 * Saves cached objects in the CACHE_STORE table and reads them back.
 */
public interface ICacheStoreAdapter {

    boolean store(CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    void storeAll(List<CacheStore> cacheStoreList, Map<String, Object> extra) throws Exception;

    boolean delete(CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    void deleteAll(List<CacheStore> cacheStoreList, Map<String, Object> extra) throws Exception;

    Object load(CacheStore cacheStore, Map<String, Object> extra) throws Exception;

    /**
     * Deletes the stored objects not updated for the given number of days.
     */
    void purge(int ageInDays, Map<String, Object> extra) throws Exception;
}
