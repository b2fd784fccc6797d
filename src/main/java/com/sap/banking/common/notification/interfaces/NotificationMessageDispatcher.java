package com.sap.banking.common.notification.interfaces;

import java.io.Serializable;

/**
 * Sends a notification message on its way (to this node, this cluster or other clusters).
 */
public interface NotificationMessageDispatcher {

    <V extends Serializable> void sendMessage(NotificationMessage<V> notificationMessage) throws Exception;
}
