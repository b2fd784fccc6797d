package com.sap.banking.common.notification.interfaces;

import java.io.Serializable;

/**
 * Decides, for a received notification message, whether this node has to process it.
 */
public interface NotificationScopeProcessor {

    <V extends Serializable> boolean isProcessingRequired(NotificationMessage<V> notificationMessage) throws Exception;
}
