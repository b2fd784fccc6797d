/*
 * Names the target modules, giving each one a distinct bit so that several can be combined into
 * one long. getModuleTypes turns such a combined mask back into a set.
 */
package com.sap.banking.common.notification.constants;

import java.util.EnumSet;

/**
 * Module whose listener receives a notification message. Each id is one bit, so a set of modules
 * is a mask; a stored message (DNF_NOTIFICATION_MESSAGE.NOTIFICATION_MODULE_TYPE) holds the id of
 * one module. The constant names are also the keys of common/module-cachenames-mapping.properties.
 */
public enum NotificationModuleType {

    /**
     * The ids 1, 2 and 4 are distinct powers of two. A new constant needs the next free bit (8)
     * for the masks to stay unambiguous.
     */
    ENTITLEMENTS(1L),
    LOCAL_CACHE_SYNCHRONIZATION(2L),
    DISTRIBUTED_CACHE_SYNCHRONIZATION(4L);

    private final long notificationModuleTypeId;

    NotificationModuleType(long notificationModuleTypeId) {
        this.notificationModuleTypeId = notificationModuleTypeId;
    }

    public long getNotificationModuleTypeId() {
        return notificationModuleTypeId;
    }

    /**
     * Returns the modules whose bit is set in the mask; an empty set when there is none.
     */
    public static EnumSet<NotificationModuleType> getModuleTypes(long notificationModuleTypeIds) {
        EnumSet<NotificationModuleType> moduleTypes = EnumSet.noneOf(NotificationModuleType.class);
        for (NotificationModuleType moduleType : values()) {
            // Tests each module's bit. A mask of 6 (2|4) yields LOCAL_CACHE_SYNCHRONIZATION and
            // DISTRIBUTED_CACHE_SYNCHRONIZATION. Bits that belong to no constant are ignored, and
            // 0 yields an empty set.
            if ((notificationModuleTypeIds & moduleType.notificationModuleTypeId) != 0) {
                moduleTypes.add(moduleType);
            }
        }
        return moduleTypes;
    }
}
