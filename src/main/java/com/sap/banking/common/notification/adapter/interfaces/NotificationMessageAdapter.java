/*
 * Declares the database access for messages passed between clusters and for each cluster's
 * progress marker. Through the row-id queries, a cluster can read in bounded ranges only those
 * messages of other clusters past its last processed row. It records its progress by adding a
 * first last-processed record or updating an existing one.
 */
package com.sap.banking.common.notification.adapter.interfaces;

import com.sap.banking.common.notification.beans.LastProcessedNotificationMessageInfo;
import com.sap.banking.common.notification.exception.NotificationMessageException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;

import java.io.Serializable;
import java.util.List;

/**
 * Store of notification messages (DNF_NOTIFICATION_MESSAGE) and of the last row each cluster has
 * processed (DNF_LAST_PROCESSED_NM_INFO).
 */
public interface NotificationMessageAdapter {

    /**
     * Messages of other clusters with row ids from minNMRowId to maxNMRowId, both included; null
     * when there is none.
     */
    <V extends Serializable> List<? extends NotificationMessage<V>> getUnprocessedNotificationMessages(
            String clusterName, long minNMRowId, long maxNMRowId) throws NotificationMessageException;

    /** Highest row id written by another cluster; 0 when there is none. */
    long getLatestNotificationMessageRowId(String clusterName) throws Exception;

    <V extends Serializable> void addNotificationMessage(NotificationMessage<V> notificationMessage)
            throws NotificationMessageException;

    /** Null when the cluster has no row. */
    LastProcessedNotificationMessageInfo getLastProcessedNotificationMessageInfo(String clusterName)
            throws NotificationMessageException;

    /**
     * Pairs with the update method below: add creates the cluster's record, and update changes an
     * existing one.
     */
    void addLastProcessedNotificationMessageInfo(LastProcessedNotificationMessageInfo lastProcessedNMInfo)
            throws NotificationMessageException;

    void updateLastProcessedNotificationMessageInfo(LastProcessedNotificationMessageInfo lastProcessedNMInfo)
            throws NotificationMessageException;

    /**
     * Removes messages by age in days, while the next method works in hours; each returns an int.
     */
    int purgeNotificationMessages(int ageInDays) throws NotificationMessageException;

    int deleteNotificationMessages(int ageInHours) throws NotificationMessageException;
}
