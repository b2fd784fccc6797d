/*
 * Gives each message kind a stored short id and a persistence flag. Its static helpers list the
 * kinds in use and look a kind up by its stored id.
 */
package com.sap.banking.common.notification.constants;

import java.util.EnumSet;

/**
 * Kind of notification message. Each type in use has its own message queues, executors and
 * Hazelcast topic (named after the constant). The id is stored in
 * DNF_NOTIFICATION_MESSAGE.NOTIFICATION_MESSAGE_TYPE.
 */
public enum NotificationMessageType {

    /**
     * All three types require persistence, so every dispatched message is handed to the external
     * store.
     */
    DISTRIBUTED_CACHE((short) 1, true),
    ENTITLEMENT_CACHE((short) 2, true),
    CACHE_SYNCHRONIZATION((short) 3, true);

    private final short notificationMessageTypeId;

    private final boolean persistenceRequired;

    NotificationMessageType(short notificationMessageTypeId, boolean persistenceRequired) {
        this.notificationMessageTypeId = notificationMessageTypeId;
        this.persistenceRequired = persistenceRequired;
    }

    public short getNotificationMessageTypeId() {
        return notificationMessageTypeId;
    }

    /**
     * Whether messages of this type are handed to the external store after dispatch.
     */
    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /**
     * The scopes configured for this type. No type is configured with its own scopes, so the set
     * is empty and the notifier applies its default scope.
     */
    public EnumSet<NotificationScopeType> getNotificationScopeTypes() {
        // Builds a new empty set on every call, so a caller may change the result without touching
        // any shared state.
        return EnumSet.noneOf(NotificationScopeType.class);
    }

    /**
     * Returns the types in use, in declaration order. Every type is in use.
     */
    public static EnumSet<NotificationMessageType> activeValues() {
        // Returns a new set on each call. Iteration follows declaration order: DISTRIBUTED_CACHE,
        // ENTITLEMENT_CACHE, CACHE_SYNCHRONIZATION.
        return EnumSet.allOf(NotificationMessageType.class);
    }

    /**
     * Returns the type with the given stored id, or null if there is none.
     */
    public static NotificationMessageType getNotificationMessageType(short notificationMessageTypeId) {
        for (NotificationMessageType messageType : values()) {
            if (messageType.notificationMessageTypeId == notificationMessageTypeId) {
                return messageType;
            }
        }
        // Returns null for an unknown id, for example 4, so the caller must handle that case.
        return null;
    }
}
