/*
 * Serializable record of which session holds a user key. The security handler reads and writes it
 * through the cluster map and the session table. It holds no logic, only accessors.
 */
package com.sap.banking.authentication.concurrent;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A user session as kept in the concurrent session lock map and in the MBK_SECURE_USERSESSION
 * table, keyed by its cache key.
 */
public class PersistentUserSessionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * State of a session; stored in the table by ordinal.
     */
    public enum SessionStatus {
        /**
         * Because the ordinal is stored, ACTIVE is 0 and INACTIVE is 1 in existing rows; inserting
         * or reordering constants would change what those rows mean.
         */
        ACTIVE,
        INACTIVE
    }

    /**
     * The user key, such as "42-1-Web", also used as the key in the session map and the table.
     */
    private String cacheKey;
    private String profileId;
    private String channelId;
    private SessionStatus sessionStatus;
    /**
     * Holds the ID of the session that owns the key; the security handler compares it with a
     * login's session ID to recognise the same session logging in again.
     */
    private String tokenKey;
    /**
     * Null when the user acts without an agent.
     */
    private String agentId;
    private String tokenId;
    private String csrfToken;
    /**
     * Typed as Object, so whatever is stored here must itself be serializable for the entry to
     * serialize.
     */
    private Object encryptionKeySet;
    private String locale;
    /**
     * Set once, when the entry is first created; updatedTime is reset on every save.
     */
    private LocalDateTime createdTime;
    private LocalDateTime updatedTime;

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public Object getEncryptionKeySet() {
        return encryptionKeySet;
    }

    public void setEncryptionKeySet(Object encryptionKeySet) {
        this.encryptionKeySet = encryptionKeySet;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCreatedTime(LocalDateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(LocalDateTime updatedTime) {
        this.updatedTime = updatedTime;
    }
}
