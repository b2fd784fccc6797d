/*
 * Declares the operations the rest of the code calls by cache name: reading and writing entries,
 * per-key write locks, named cluster-wide locks, and the local cache with its notifications to
 * other nodes and clusters. The session helpers check isRegistered and isEnabled before they touch
 * a cache. Every lock taken must be released by its matching release call. Any distributed
 * operation may throw CacheServiceException.
 */
package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.LocalCache;
import com.sap.banking.common.cache.exceptions.CacheServiceException;

import java.util.Set;

/**
 * The cache service: access to the named distributed caches, cluster-wide locks and the local
 * cache.
 */
public interface ICacheService {

    /**
     * Whether a cache of this name is known to the service; callers check it together with
     * isEnabled before using the cache.
     */
    boolean isRegistered(String cacheName) throws CacheServiceException;

    boolean isEnabled(String cacheName) throws CacheServiceException;

    <K, V> V get(String cacheName, K key) throws CacheServiceException;

    <K, V> V put(String cacheName, K key, V value) throws CacheServiceException;

    <K, V> V remove(String cacheName, K key) throws CacheServiceException;

    <K, V> void delete(String cacheName, K key) throws CacheServiceException;

    void clear(String cacheName) throws CacheServiceException;

    int getSize(String cacheName) throws CacheServiceException;

    <K> Set<K> keySet(String cacheName) throws CacheServiceException;

    /**
     * Locks the entry of the key; the caller must call releaseLock in a finally block.
     */
    <K> void getWriteLock(String cacheName, K key) throws CacheServiceException;

    <K> void releaseLock(String cacheName, K key) throws CacheServiceException;

    <K> boolean isKeyLocked(String cacheName, K key) throws CacheServiceException;

    /**
     * Takes the cluster-wide lock of the given name; the caller must call unlock in a finally
     * block.
     */
    void lock(String key) throws CacheServiceException;

    /**
     * Releases the named cluster-wide lock that lock took.
     */
    void unlock(String key) throws CacheServiceException;

    boolean isLocked(String key) throws CacheServiceException;

    /**
     * The node's own cache; the session helpers touch it only when isLocalCacheOn returns true.
     */
    LocalCache getLocalCache();

    boolean isLocalCacheOn();

    /**
     * Sends a local cache notification to the other nodes.
     */
    void notify(CacheNotification cacheNotification) throws CacheServiceException;

    /**
     * Applies a synchronization message received from another cluster.
     */
    void synchronize(CacheNotification cacheNotification) throws CacheServiceException;
}
