/*
 * Maps each command to a short id that is written to and read from the database. The lookup
 * reverses that mapping.
 */
package com.sap.banking.common.notification.constants;

/**
 * What a receiving listener is asked to do with a notification message. The id is stored in
 * DNF_NOTIFICATION_MESSAGE.NOTIFICATION_COMMAND_TYPE.
 */
public enum NotificationCommandType {

    INVALIDATE_CACHE((short) 1),
    LOAD_CACHE((short) 2),
    PREFETCH_CACHE((short) 3),
    REFRESH_CACHE((short) 4),
    EXECUTE((short) 5);

    private final short notificationCommandTypeId;

    NotificationCommandType(short notificationCommandTypeId) {
        this.notificationCommandTypeId = notificationCommandTypeId;
    }

    public short getNotificationCommandTypeId() {
        return notificationCommandTypeId;
    }

    /**
     * Returns the command type with the given stored id, or null if there is none.
     */
    public static NotificationCommandType getNotificationCommandType(short notificationCommandTypeId) {
        // Runs a linear scan over the five constants, which is enough for a set this small.
        for (NotificationCommandType commandType : values()) {
            if (commandType.notificationCommandTypeId == notificationCommandTypeId) {
                return commandType;
            }
        }
        // Returned for any id that no constant holds, such as 0 or 6, so callers must check for
        // null before using the result.
        return null;
    }
}
