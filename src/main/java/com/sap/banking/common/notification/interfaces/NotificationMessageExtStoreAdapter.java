package com.sap.banking.common.notification.interfaces;

import java.io.Serializable;

/**
 * External store in which notification messages that require persistence are kept.
 */
public interface NotificationMessageExtStoreAdapter {

    <V extends Serializable> void persistMessage(NotificationMessage<V> notificationMessage) throws Exception;
}
