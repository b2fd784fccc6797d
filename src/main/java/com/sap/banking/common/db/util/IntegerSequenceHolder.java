/*
 * Hands out rising int ids from a block that SequenceGeneratorImpl reserves in the database, and
 * asks for a new block only when the current one is used up.
 */
package com.sap.banking.common.db.util;

import com.sap.banking.common.db.interfaces.SequenceHolder;

class IntegerSequenceHolder extends SequenceHolder<Integer>
{
    public static final int INT_NEG_ONE = -1;
    public static final int INT_ZERO = 0;
    public static final int INT_POS_ONE = 1;

    /**
     * Both fields start at -1, so the first getNextValue call sees them equal and reserves a block
     * before handing out any value.
     */
    private int lastAssnInt  = INT_NEG_ONE;
    private int lastAvailInt = INT_NEG_ONE;

    private SequenceGeneratorImpl sequenceGeneratorImpl;

    public IntegerSequenceHolder(String indexName, short resBlockSize, SequenceGeneratorImpl sequenceGeneratorImpl)
    {
        super(indexName, resBlockSize);

        this.sequenceGeneratorImpl = sequenceGeneratorImpl; 
    }

    @Override
    public Integer getAssignedValue()
    {
        return lastAssnInt;
    }

    @Override
    public Integer getAvailableValue()
    {
        return lastAvailInt;
    }

    void setLastAssnInt(Integer lastAssnInt)
    {
        this.lastAssnInt = lastAssnInt;
    }

    void setLastAvailInt(Integer lastAvailInt)
    {
        this.lastAvailInt = lastAvailInt;
    }

    @Override
    public Integer getNextValue() throws Exception
    {
        // After a reservation the generator sets these fields to the old and new database values,
        // so 100 and 110 yield 101 through 110, and the following call reserves again.
        if (lastAssnInt == lastAvailInt)
        {
            sequenceGeneratorImpl.reserveNextBatch(this);
        }

        lastAssnInt++;

        return lastAssnInt;
    }
}
