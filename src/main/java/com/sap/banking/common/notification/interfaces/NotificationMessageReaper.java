/*
 * Defines the entry point for messages that come from outside this node.
 */
package com.sap.banking.common.notification.interfaces;

import java.io.Serializable;

/**
 * Takes in notification messages that arrive from other nodes or clusters.
 */
public interface NotificationMessageReaper {

    /**
     * Accepts a payload of any serializable type and may throw if handling fails.
     */
    void reapMessage(NotificationMessage<? extends Serializable> notificationMessage) throws Exception;
}
