/*
 * Cache key whose equality and hash depend only on directoryID, compared null-safely through
 * Objects, so two keys with a null id are equal.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the register transactions caches: the directory (user) the transactions belong to.
 */
public class RegisterTransactionCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String directoryID;

    public String getDirectoryID() {
        return directoryID;
    }

    /**
     * Changing the id of a key already stored in a hash-based cache changes its hash and leaves
     * that entry unreachable by lookup.
     */
    public void setDirectoryID(String directoryID) {
        this.directoryID = directoryID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegisterTransactionCacheKey)) {
            return false;
        }
        return Objects.equals(directoryID, ((RegisterTransactionCacheKey) obj).directoryID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(directoryID);
    }

    @Override
    public String toString() {
        return "RegisterTransactionCacheKey[directoryID=" + directoryID + "]";
    }
}
