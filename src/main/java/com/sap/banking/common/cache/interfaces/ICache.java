/*
 * Contract of one named cache: on/off switching, reads and writes by key, item operations on the
 * value under a key, per-key write locks, statistics and cross-cluster synchronization. Every
 * method except the name and switch methods throws the checked CacheException.
 */
package com.sap.banking.common.cache.interfaces;

import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.exceptions.CacheException;

import java.util.List;
import java.util.Set;

/**
 * One named cache of the cache service.
 *
 * @param <K> type of the keys
 * @param <V> type of the cached values
 */
public interface ICache<K, V> {

    String getName();

    void enable();

    void disable();

    boolean isEnabled();

    V get(K key) throws CacheException;

    boolean contains(K key) throws CacheException;

    /**
     * put and remove return a value, while set and delete return nothing; putIfAbsent reports with
     * a boolean whether it stored the value.
     */
    V put(K key, V value) throws CacheException;

    boolean putIfAbsent(K key, V value) throws CacheException;

    void set(K key, V value) throws CacheException;

    V remove(K key) throws CacheException;

    void delete(K key) throws CacheException;

    void clear() throws CacheException;

    void reset() throws CacheException;

    <E> E getItem(K key, E cacheItem) throws CacheException;

    <E> boolean addItem(K key, E cacheItem) throws CacheException;

    <E> boolean updateItem(K key, E cacheItem) throws CacheException;

    <E> boolean removeItem(K key, E cacheItem) throws CacheException;

    Set<K> keySet() throws CacheException;

    List<K> modifiedKeys() throws CacheException;

    /**
     * Pairs with releaseLock on the same key; isKeyLocked reports the lock state.
     */
    void getWriteLock(K key) throws CacheException;

    void releaseLock(K key) throws CacheException;

    boolean isKeyLocked(K key) throws CacheException;

    Statistic getStats() throws CacheException;

    int getSize() throws CacheException;

    void shutdown() throws CacheException;

    /**
     * Applies a synchronization message received from another cluster.
     */
    void synchronize(CacheNotification cacheNotification) throws CacheException;
}
