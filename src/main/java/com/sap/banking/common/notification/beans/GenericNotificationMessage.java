/*
 * Carries one notification payload together with its message, command and module types, its
 * processing group and its creation time, plus routing data that is filled in later through
 * setters. Every constructor chains to the six-argument one; the shorter ones supply the current
 * time and, in the shortest, the default group. The id, row id and scope start at Long.MIN_VALUE,
 * and the source fields start at null until they are set. Because the class and its payload bound
 * are both Serializable, the whole message, payload included, is written out as one object graph.
 */
package com.sap.banking.common.notification.beans;

import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * The notification message bean. It travels through Hazelcast topics, so it and its payload are
 * serializable. A new message has a random UUId, a negative id (the notifier assigns one) and no
 * scope yet; without a processing group it uses "default", the group the processors fall back to.
 *
 * @param <V> the payload type
 */
public class GenericNotificationMessage<V extends Serializable> implements NotificationMessage<V>, Serializable {

    /**
     * A stream written with a different value is rejected on deserialization, so this value must
     * match wherever messages are exchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Applied only by the four-argument constructor, which gives no group name.
     */
    private static final String DEFAULT_PROCESSING_GROUP_NAME = "default";

    /**
     * Drawn once when the instance is constructed. As a serialized field it travels with the
     * message, so a deserialized copy keeps the sender's value and does not draw a new one.
     */
    private final String uuid = UUID.randomUUID().toString();

    private V notificationMessage;

    private String processingGroupName;

    private NotificationMessageType notificationMessageType;

    private NotificationCommandType notificationCommandType;

    private NotificationModuleType notificationModuleType;

    private Date notificationMessageTimeStamp;

    /**
     * Long.MIN_VALUE marks an id that has not been assigned yet, which gives the "negative until
     * assigned" rule of the interface.
     */
    private long notificationMessageId = Long.MIN_VALUE;

    /**
     * Stays Long.MIN_VALUE until the message has been read back from the table and this value is
     * set.
     */
    private long notificationMessageRowId = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE means no scope has been set. Under the interface's "zero or less" rule, an
     * empty mask of 0 also reads as unset.
     */
    private long notificationScopeTypeId = Long.MIN_VALUE;

    private String sourceIPAddress;

    private String sourceCluster;

    /**
     * Defaults to false and is not taken from the message type here, so the type's
     * isPersistenceRequired value has to be copied in through the setter.
     */
    private boolean persistenceRequired;

    /**
     * Stores every argument by reference, with no null checks or copies, so the Date passed in
     * stays shared with the caller.
     */
    public GenericNotificationMessage(V notificationMessage, String processingGroupName,
            NotificationMessageType notificationMessageType, NotificationCommandType notificationCommandType,
            NotificationModuleType notificationModuleType, Date notificationMessageTimeStamp) {
        this.notificationMessage = notificationMessage;
        this.processingGroupName = processingGroupName;
        this.notificationMessageType = notificationMessageType;
        this.notificationCommandType = notificationCommandType;
        this.notificationModuleType = notificationModuleType;
        this.notificationMessageTimeStamp = notificationMessageTimeStamp;
    }

    /**
     * A message created now.
     */
    public GenericNotificationMessage(V notificationMessage, String processingGroupName,
            NotificationMessageType notificationMessageType, NotificationCommandType notificationCommandType,
            NotificationModuleType notificationModuleType) {
        // The timestamp is taken when the object is built, not when it is sent.
        this(notificationMessage, processingGroupName, notificationMessageType, notificationCommandType,
                notificationModuleType, new Date());
    }

    /**
     * A message created now, in the default processing group.
     */
    public GenericNotificationMessage(V notificationMessage, NotificationMessageType notificationMessageType,
            NotificationCommandType notificationCommandType, NotificationModuleType notificationModuleType) {
        // Equivalent to passing "default" as the group to the five-argument constructor.
        this(notificationMessage, DEFAULT_PROCESSING_GROUP_NAME, notificationMessageType, notificationCommandType,
                notificationModuleType, new Date());
    }

    @Override
    public String getUUId() {
        // Stays the same for the whole life of the instance, across serialization too.
        return uuid;
    }

    @Override
    public V getNotificationMessage() {
        return notificationMessage;
    }

    @Override
    public NotificationMessageType getNotificationMessageType() {
        return notificationMessageType;
    }

    @Override
    public NotificationCommandType getNotificationCommandType() {
        return notificationCommandType;
    }

    @Override
    public NotificationModuleType getNotificationModuleType() {
        return notificationModuleType;
    }

    @Override
    public String getProcessingGroupName() {
        return processingGroupName;
    }

    @Override
    public Date getNotificationMessageTimeStamp() {
        return notificationMessageTimeStamp;
    }

    @Override
    public long getNotificationMessageId() {
        return notificationMessageId;
    }

    @Override
    public void setNotificationMessageId(long notificationMessageId) {
        this.notificationMessageId = notificationMessageId;
    }

    @Override
    public long getNotificationMessageRowId() {
        return notificationMessageRowId;
    }

    @Override
    public void setNotificationMessageRowId(long notificationMessageRowId) {
        this.notificationMessageRowId = notificationMessageRowId;
    }

    @Override
    public long getNotificationScopeTypeId() {
        return notificationScopeTypeId;
    }

    @Override
    public void setNotificationScopeTypeId(long notificationScopeTypeId) {
        this.notificationScopeTypeId = notificationScopeTypeId;
    }

    @Override
    public String getSourceIPAddress() {
        return sourceIPAddress;
    }

    @Override
    public void setSourceIPAddress(String sourceIPAddress) {
        this.sourceIPAddress = sourceIPAddress;
    }

    @Override
    public String getSourceCluster() {
        return sourceCluster;
    }

    @Override
    public void setSourceCluster(String sourceCluster) {
        this.sourceCluster = sourceCluster;
    }

    @Override
    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    @Override
    public void setPersistenceRequired(boolean persistenceRequired) {
        this.persistenceRequired = persistenceRequired;
    }

    @Override
    public String toString() {
        // Appends the payload's own toString, so the length of this text grows with the payload.
        return "GenericNotificationMessage [UUId=" + uuid + ", id=" + notificationMessageId + ", rowId="
                + notificationMessageRowId + ", type=" + notificationMessageType + ", command="
                + notificationCommandType + ", module=" + notificationModuleType + ", scope="
                + notificationScopeTypeId + ", group=" + processingGroupName + ", source=" + sourceCluster + "/"
                + sourceIPAddress + ", payload=" + notificationMessage + "]";
    }
}
