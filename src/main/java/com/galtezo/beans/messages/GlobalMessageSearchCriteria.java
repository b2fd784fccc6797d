/*
 * Serializable search bean whose record type defaults to 0 and whose status list defaults to null.
 * The list passed to setStatuses is kept and returned by getStatuses, so later changes to it by
 * the caller show through.
 */
package com.galtezo.beans.messages;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Criteria to search global messages: the record type and the accepted statuses.
 */
public class GlobalMessageSearchCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private int recordType;
    private ArrayList<String> statuses;

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public ArrayList<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(ArrayList<String> statuses) {
        this.statuses = statuses;
    }
}
