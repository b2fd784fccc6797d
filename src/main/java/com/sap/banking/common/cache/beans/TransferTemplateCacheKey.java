/*
 * Hash key combining a business id and a transfer type. Equality compares both ints, and the hash
 * uses the 31-multiplier pattern.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;

/**
 * Key of the transfer templates cache: a business and a transfer type.
 */
public class TransferTemplateCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int bizID;
    private int transferType;

    public TransferTemplateCacheKey(int bizID, int transferType) {
        this.bizID = bizID;
        this.transferType = transferType;
    }

    /**
     * transferType is the only mutable part and takes part in hashCode, so it must not change
     * while the key is in a hash map.
     */
    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferTemplateCacheKey)) {
            return false;
        }
        TransferTemplateCacheKey other = (TransferTemplateCacheKey) obj;
        return bizID == other.bizID && transferType == other.transferType;
    }

    @Override
    public int hashCode() {
        // Example: bizID 5 and type 2 give 157; bizID 0 and type 157 give the same hash but are
        // not equal. Overflow just wraps around.
        return 31 * bizID + transferType;
    }

    @Override
    public String toString() {
        return "TransferTemplateCacheKey[bizID=" + bizID + ", transferType=" + transferType + "]";
    }
}
