/*
 * Value object passed between cluster members to request a session lock change and to report how
 * it went. The constructors fix the request part: the type, the user key, the session and the
 * sending server, from which the IP address is derived. The status fields and the blocking details
 * are filled in later, through setters, by whoever handles the event. buildUserKey is the shared
 * rule for user keys, used both here and by the security handler to name session map entries.
 */
package com.sap.banking.authentication.concurrent;

import com.galtezo.beans.SecureUser;

import java.io.Serializable;

/**
 * A request to lock (type 1), unlock (type 0) or force unlock (type 2) a user session, with the
 * outcome (status 1 locked, 2 lock failed, 3 unlocked, 4 unlock failed). Events are stored in the
 * distributed session lock map and published on the force-unlock topic, so they are serializable.
 */
public class SessionLockEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private int eventType;
    private String userKey;
    private String sessionID;
    private String hostName;
    private String serverID;
    private String ipAddress;
    private String channelType;
    private String concurrentLogin;
    private int eventStatus;
    private String eventStatusMessage;
    private String blockingIPAddress;
    private String blockingChannelType;

    /**
     * Builds an event for the user without a channel.
     */
    public SessionLockEvent(int eventType, SecureUser sUser, String sessionID, String hostName,
            String serverID) {
        // With a null channel, the key gets no channel suffix and concurrentLogin stays null.
        this(eventType, sUser, sessionID, hostName, serverID, null, null);
    }

    /**
     * Builds an event for the user on the given channel; the channel is part of the user key.
     */
    public SessionLockEvent(int eventType, SecureUser sUser, String sessionID, String hostName,
            String serverID, String channelType, String concurrentLogin) {
        this.eventType = eventType;
        this.sessionID = sessionID;
        this.hostName = hostName;
        this.serverID = serverID;
        this.channelType = channelType;
        this.concurrentLogin = concurrentLogin;
        this.userKey = buildUserKey(sUser, channelType);
        // Derived once from serverID, so readers get the address without parsing the ID again.
        this.ipAddress = ipAddressOf(serverID);
    }

    /**
     * The address part of a server ID "address:port".
     */
    private static String ipAddressOf(String serverID) {
        if (serverID == null) {
            return null;
        }
        // Splits at the last colon, so an address that itself contains colons keeps them;
        // "a.b.c.d:5701" gives "a.b.c.d", and an ID with no colon is returned whole.
        int colon = serverID.lastIndexOf(':');
        return colon >= 0 ? serverID.substring(0, colon) : serverID;
    }

    /**
     * Builds an event for a user key made by {@link #buildUserKey(SecureUser, String)}, such as
     * the force unlock of a key.
     */
    public SessionLockEvent(int eventType, String userKey, String sessionID, String hostName,
            String serverID) {
        // channelType and concurrentLogin stay null here, since the given key already carries any
        // channel.
        this.eventType = eventType;
        this.userKey = userKey;
        this.sessionID = sessionID;
        this.hostName = hostName;
        this.serverID = serverID;
        this.ipAddress = ipAddressOf(serverID);
    }

    /**
     * The key is profileID-userType, then -agentID when the user acts through an agent, then
     * -channel when a channel is given (e.g. "42-1", "42-1-7", "42-1-Web").
     */
    public static String buildUserKey(SecureUser sUser, String channelType) {
        StringBuilder sb = new StringBuilder();
        // sUser must not be null. An agent whose profile ID is 0 counts as no agent, so the key
        // then stays profileID-userType.
        sb.append(sUser.getProfileID()).append("-").append(sUser.getUserType());
        if (sUser.getAgent() != null && sUser.getAgent().getProfileID() != 0) {
            sb.append("-").append(sUser.getAgent().getProfileID());
        }
        // A channel made only of spaces is ignored, but a non-blank channel is appended as given,
        // untrimmed, so " Web" and "Web" yield different keys.
        if (channelType != null && channelType.trim().length() > 0) {
            sb.append("-").append(channelType);
        }
        return sb.toString();
    }

    public int getEventType() {
        return eventType;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * The address of the server that created this event.
     */
    public String getIPAddress() {
        return ipAddress;
    }

    public String getChannelType() {
        return channelType;
    }

    public int getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    /**
     * Sets status and message in one call, so both describe the same outcome.
     */
    public void setEventStatus(int eventStatus, String eventStatusMessage) {
        this.eventStatus = eventStatus;
        this.eventStatusMessage = eventStatusMessage;
    }

    public String getEventStatusMessage() {
        return eventStatusMessage;
    }

    public void setEventStatusMessage(String eventStatusMessage) {
        this.eventStatusMessage = eventStatusMessage;
    }

    public void setBlockingIPAddress(String blockingIPAddress) {
        this.blockingIPAddress = blockingIPAddress;
    }

    public String getBlockingChannelType() {
        return blockingChannelType;
    }

    public void setBlockingChannelType(String blockingChannelType) {
        this.blockingChannelType = blockingChannelType;
    }
}
