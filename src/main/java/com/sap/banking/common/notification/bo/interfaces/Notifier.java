package com.sap.banking.common.notification.bo.interfaces;

import com.sap.banking.common.notification.exceptions.NotifierServiceException;

/**
 * Business object over the notifier service.
 */
public interface Notifier {

    /**
     * Deletes stored notification messages older than the given number of hours; a negative age
     * deletes nothing.
     */
    int deleteNotificationMessages(int ageInHours) throws NotifierServiceException;
}
