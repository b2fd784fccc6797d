/*
 * Event kinds: whole-value events (HIT, MISS, PUT, REMOVE) and the three item events.
 */
package com.sap.banking.common.cache.constants;

/**
 * Kinds of cache events that are logged by the cache service and the cache interceptors.
 */
public enum CacheOperations {
    HIT,
    MISS,
    PUT,
    REMOVE,
    ADD_ITEM,
    UPDATE_ITEM,
    REMOVE_ITEM
}
