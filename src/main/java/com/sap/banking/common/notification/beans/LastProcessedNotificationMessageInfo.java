/*
 * Holds one immutable record of the last message row a cluster processed. All four values are
 * fixed by the constructor and there are no setters, so a cached instance cannot be changed in
 * place.
 */
package com.sap.banking.common.notification.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of DNF_LAST_PROCESSED_NM_INFO: the last notification message row id a cluster has
 * processed, who recorded it and when. It is also kept in the DNF_LAST_PROCESSED_NM_INFO cache.
 */
public class LastProcessedNotificationMessageInfo implements Serializable {

    /**
     * Must stay unchanged for instances already held in serialized form to be read back.
     */
    private static final long serialVersionUID = 1L;

    private String clusterName;

    private long notificationMessageRowId;

    private String modifiedBy;

    private Date modifiedDateTime;

    public LastProcessedNotificationMessageInfo(String clusterName, long notificationMessageRowId,
            String modifiedBy, Date modifiedDateTime) {
        this.clusterName = clusterName;
        // Row ids are compared against this value to see which messages this cluster has already
        // handled.
        this.notificationMessageRowId = notificationMessageRowId;
        this.modifiedBy = modifiedBy;
        this.modifiedDateTime = modifiedDateTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getNotificationMessageRowId() {
        return notificationMessageRowId;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public Date getModifiedDateTime() {
        return modifiedDateTime;
    }
}
