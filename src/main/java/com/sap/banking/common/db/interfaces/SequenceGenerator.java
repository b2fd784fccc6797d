/*
 * Declares factories for integer and long sequence holders, each bound to an index name and a
 * block size, and the call that reserves a holder's next block.
 */
package com.sap.banking.common.db.interfaces;

/**
 * Hands out sequence values from named database indices, reserving them in blocks.
 */
public interface SequenceGenerator {

    /**
     * Reserves the next block of values of the holder's index and records it in the holder.
     */
    <T> void reserveNextBatch(SequenceHolder<T> sequenceHolder) throws Exception;

    SequenceHolder<Integer> newIntegerSequenceHolder(String indexName, short resBlockSize);

    SequenceHolder<Long> newLongSequenceHolder(String indexName, short resBlockSize);
}
