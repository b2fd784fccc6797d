/*
 * Value object for one row of the cache store. The name and key are fixed at construction and
 * identify the row, while the object and its class name are filled in later through setters.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;

/**
 * One cached object as it is saved in the CACHE_STORE table: the cache name and key it belongs
 * to, the object and the name of its class.
 */
public class CacheStore implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cacheName;
    private final String cacheKey;
    private Object cacheObject;
    /**
     * Set separately from cacheObject; nothing here checks that it names the class of cacheObject.
     */
    private String objectClassName;

    public CacheStore(String cacheName, String cacheKey) {
        this.cacheName = cacheName;
        this.cacheKey = cacheKey;
    }

    public String getCacheName() {
        return cacheName;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Object getCacheObject() {
        return cacheObject;
    }

    public void setCacheObject(Object cacheObject) {
        this.cacheObject = cacheObject;
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    public void setObjectClassName(String objectClassName) {
        this.objectClassName = objectClassName;
    }
}
