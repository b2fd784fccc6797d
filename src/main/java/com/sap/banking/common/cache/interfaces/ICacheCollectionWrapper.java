package com.sap.banking.common.cache.interfaces;

/**
 * A collection taken from a cache entry, wrapped while an entry processor works on it.
 */
public interface ICacheCollectionWrapper {

    /**
     * @return true if the wrapped collection was changed and must be written back
     */
    boolean isModified();

    /**
     * @return the wrapped collection
     */
    <T> T get();
}
