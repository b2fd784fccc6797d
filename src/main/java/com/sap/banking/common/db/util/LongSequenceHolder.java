/*
 * Long counterpart of IntegerSequenceHolder: it issues rising long ids from a block reserved in
 * the database and calls SequenceGeneratorImpl.reserveNextBatch once the last reserved value has
 * been handed out.
 */
package com.sap.banking.common.db.util;

import com.sap.banking.common.db.interfaces.SequenceHolder;

class LongSequenceHolder extends SequenceHolder<Long>
{
    public static final long INT_NEG_ONE = -1l;
    public static final long INT_ZERO = 0l;
    public static final long INT_POS_ONE = 1l;

    /**
     * The equal starting values force a reservation on the first getNextValue call.
     */
    private long lastAssnLong    = INT_NEG_ONE;
    private long lastAvailLong   = INT_NEG_ONE;

    private SequenceGeneratorImpl sequenceGeneratorImpl;

    protected LongSequenceHolder(String indexName, short resBlockSize, SequenceGeneratorImpl sequenceGeneratorImpl)
    {
        super(indexName, resBlockSize);

        this.sequenceGeneratorImpl = sequenceGeneratorImpl; 
    }

    @Override
    public Long getAssignedValue()
    {
        return lastAssnLong;
    }

    @Override
    public Long getAvailableValue()
    {
        return lastAvailLong;
    }

    void setLastAssnLong(Long lastAssnLong)
    {
        this.lastAssnLong = lastAssnLong;
    }

    void setLastAvailLong(Long lastAvailLong)
    {
        this.lastAvailLong = lastAvailLong;
    }

    @Override
    public Long getNextValue() throws Exception
    {
        // If the reservation throws, the counter is not incremented and the exception reaches the
        // caller. On success, values run from the old database value plus one up to the new one.
        if (lastAssnLong == lastAvailLong)
        {
            sequenceGeneratorImpl.reserveNextBatch(this);
        }

        lastAssnLong++;

        return lastAssnLong;
    }
}
