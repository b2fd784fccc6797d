/*
 * Offers one method that submits messages and two that remove stored ones, and all three report
 * failures as NotifierServiceException.
 */
package com.sap.banking.common.notification.services.interfaces;

import com.sap.banking.common.notification.exceptions.NotifierServiceException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;

import java.io.Serializable;

/**
 * Entry point of the distributed notification framework: submits notification messages and
 * purges stored ones.
 */
public interface NotifierService {

    <V extends Serializable> void notify(NotificationMessage<V> notificationMessage) throws NotifierServiceException;

    /**
     * Takes an age in days and returns the number of messages removed.
     */
    int purgeNotificationMessages(int ageInDays) throws NotifierServiceException;

    /**
     * Unlike purge, this takes an age in hours, and it returns the number of messages deleted.
     */
    int deleteNotificationMessages(int ageInHours) throws NotifierServiceException;
}
