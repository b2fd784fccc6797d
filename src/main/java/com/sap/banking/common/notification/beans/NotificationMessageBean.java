/*
 * Collects a notification request through setters alone; nothing is validated or defaulted here. A
 * single bean can target several modules at once through the module mask, and the Notifier expands
 * that mask into one or more messages. Unset fields stay null or 0.
 */
package com.sap.banking.common.notification.beans;

import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;

import java.io.Serializable;
import java.util.Map;

/**
 * A notification request for the Notifier: message and command type, a mask of target modules,
 * the processing group (cache name) and optional key properties that become the payload. When it
 * has no key properties, the bean itself is sent as the payload, so it is serializable.
 */
public class NotificationMessageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private NotificationMessageType notificationMessageType;

    private NotificationCommandType notificationCommandType;

    /**
     * A bitwise OR of NotificationModuleType ids. For example, ENTITLEMENTS (1) with
     * DISTRIBUTED_CACHE_SYNCHRONIZATION (4) gives 5, and getModuleTypes(5) returns those two
     * modules. A value of 0 selects no module.
     */
    private long notificationModuleTypeId;

    /**
     * Left null when the caller sets nothing, since this bean itself has no "default" fallback.
     */
    private String processingGroupName;

    /**
     * Held by reference. Map is not itself Serializable, so serializing the bean succeeds only
     * when the concrete map and its contents are.
     */
    private Map<String, String> notificationKeyProperties;

    public NotificationMessageType getNotificationMessageType() {
        return notificationMessageType;
    }

    public void setNotificationMessageType(NotificationMessageType notificationMessageType) {
        this.notificationMessageType = notificationMessageType;
    }

    public NotificationCommandType getNotificationCommandType() {
        return notificationCommandType;
    }

    public void setNotificationCommandType(NotificationCommandType notificationCommandType) {
        this.notificationCommandType = notificationCommandType;
    }

    /** Mask of NotificationModuleType ids. */
    public long getNotificationModuleTypeId() {
        return notificationModuleTypeId;
    }

    public void setNotificationModuleTypeId(long notificationModuleTypeId) {
        this.notificationModuleTypeId = notificationModuleTypeId;
    }

    public String getProcessingGroupName() {
        return processingGroupName;
    }

    public void setProcessingGroupName(String processingGroupName) {
        this.processingGroupName = processingGroupName;
    }

    public Map<String, String> getNotificationKeyProperties() {
        return notificationKeyProperties;
    }

    public void setNotificationKeyProperties(Map<String, String> notificationKeyProperties) {
        this.notificationKeyProperties = notificationKeyProperties;
    }
}
