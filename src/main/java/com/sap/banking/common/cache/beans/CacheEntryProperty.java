/*
 * Carries one modified flag per cache entry; it is false for a new object and changes only through
 * setModified.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;

/**
 * Metadata kept for a cache entry in the cache's property map: whether the entry was modified
 * since it was first stored.
 */
public class CacheEntryProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean modified;

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
