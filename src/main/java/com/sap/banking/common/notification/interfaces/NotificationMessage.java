/*
 * Defines the contract that every notification message meets. The payload, the types, the
 * processing group and the timestamp are read-only here, while the id, row id, scope, source and
 * persistence flag have setters so that later stages of handling can fill them in.
 */
package com.sap.banking.common.notification.interfaces;

import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;

import java.io.Serializable;
import java.util.Date;

/**
 * A notification message of the distributed notification framework: a serializable payload with
 * its message, command and module types, its scope mask, its origin and, once stored, its row id.
 *
 * @param <V> the payload type
 */
public interface NotificationMessage<V extends Serializable> {

    /** Unique id of this message instance, also used as a cache key while it is processed. */
    String getUUId();

    /**
     * The payload that the listener acts on.
     */
    V getNotificationMessage();

    NotificationMessageType getNotificationMessageType();

    NotificationCommandType getNotificationCommandType();

    NotificationModuleType getNotificationModuleType();

    /**
     * Names the cache or group whose processor handles the message.
     */
    String getProcessingGroupName();

    Date getNotificationMessageTimeStamp();

    /** Negative until the notifier assigns an id. */
    long getNotificationMessageId();

    /**
     * Callers set this once the notifier has chosen an id.
     */
    void setNotificationMessageId(long notificationMessageId);

    /** Row id of the message in DNF_NOTIFICATION_MESSAGE, set when it is read back from there. */
    long getNotificationMessageRowId();

    void setNotificationMessageRowId(long notificationMessageRowId);

    /** Mask of NotificationScopeType ids; zero or less until a scope is set. */
    long getNotificationScopeTypeId();

    /**
     * Takes a mask built with NotificationScopeType.getNotificationScopeTypeValue.
     */
    void setNotificationScopeTypeId(long notificationScopeTypeId);

    String getSourceIPAddress();

    void setSourceIPAddress(String sourceIPAddress);

    String getSourceCluster();

    void setSourceCluster(String sourceCluster);

    boolean isPersistenceRequired();

    /**
     * Holds the flag that decides whether the message is handed to the external store.
     */
    void setPersistenceRequired(boolean persistenceRequired);
}
