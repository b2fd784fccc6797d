/*
 * Keeps the fixed index name and block size of a sequence and leaves tracking of the handed-out
 * and last reserved values to the Integer or Long subclasses. Callers take values through
 * getNextValue, which refills the block when it is used up.
 */
package com.sap.banking.common.db.interfaces;

/**
 * Holds the block of values reserved for a named database index and hands them out one by one.
 *
 * @param <T> the type of the values
 */
public abstract class SequenceHolder<T> {

    private final String indexName;
    /**
     * A short, so one block holds at most 32767 values.
     */
    private final short resBlockSize;

    protected SequenceHolder(String indexName, short resBlockSize) {
        this.indexName = indexName;
        this.resBlockSize = resBlockSize;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Number of values reserved at a time.
     */
    public short getResBlockSize() {
        return resBlockSize;
    }

    /**
     * The last value handed out.
     */
    public abstract T getAssignedValue();

    /**
     * The last value of the reserved block.
     */
    public abstract T getAvailableValue();

    /**
     * Hands out the next value, reserving a new block when the current one is used up.
     */
    public abstract T getNextValue() throws Exception;
}
