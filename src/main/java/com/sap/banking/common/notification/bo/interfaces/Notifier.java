package com.sap.banking.common.notification.bo.interfaces;

import com.sap.banking.common.notification.beans.NotificationMessageBean;
import com.sap.banking.common.notification.exceptions.NotifierServiceException;

/**
 * Business object over the notifier service.
 */
public interface Notifier {

    /**
     * Sends the notification to each module of the bean: one message per cache name that
     * common/module-cachenames-mapping.properties maps the module to, or a single message for the
     * bean's processing group name when it names one and targets a single module.
     */
    void notify(NotificationMessageBean notificationMessageBean) throws NotifierServiceException;

    /**
     * Deletes stored notification messages older than the given number of hours; a negative age
     * deletes nothing.
     */
    int deleteNotificationMessages(int ageInHours) throws NotifierServiceException;
}
