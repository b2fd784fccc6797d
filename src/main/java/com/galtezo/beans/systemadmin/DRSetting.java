/*
 * Serializable bean holding a retention period in days as an int; it is 0 until set and stored
 * without a range check, so negatives are kept.
 */
package com.galtezo.beans.systemadmin;

import java.io.Serializable;

/**
 * A data retention setting: how many days data of one kind is kept.
 */
public class DRSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private int retentionDays;

    public int getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }
}
