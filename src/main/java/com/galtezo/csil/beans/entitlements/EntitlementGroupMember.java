/*
 * Describes one group member as a mutable bean plus an open map of extra values keyed by string.
 * set(EntitlementGroupMember) overwrites every field from another member, and set(String, Object)
 * and get(String) are the only ways into the extra map. Which profile a member uses is split over
 * two fields, a flag and an ID, that the caller keeps in step.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A member of an entitlement group: a user, profile or business identified by its ID, member type
 * and sub type, with the group it belongs to, the channel it acts through and, when it uses an
 * entitlement profile, that profile's ID. Extra values travel in a small keyed map.
 */
public class EntitlementGroupMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String memberType;
    private String memberSubType;
    private int entitlementGroupId;
    private String channelId;
    /**
     * Separate from entProfileId: setting the profile ID does not set this flag, so callers set
     * both.
     */
    private boolean usingEntProfile;
    private String entProfileId;
    private String ccProfileId;
    /**
     * Primitive int, so an unset business reads 0.
     */
    private int businessID;
    private String agentID;
    private String agentType;
    private Locale locale;
    /**
     * Starts empty so get and set never meet a null map; HashMap accepts null keys and values.
     */
    private HashMap<String, Object> extra = new HashMap<>();

    public EntitlementGroupMember() {
    }

    /**
     * The no-argument constructor leaves locale null; set(EntitlementGroupMember) can later
     * replace it.
     */
    public EntitlementGroupMember(Locale locale) {
        this.locale = locale;
    }

    /**
     * Copies every value of the given member into this one.
     */
    public void set(EntitlementGroupMember other) {
        // Overwrites, never merges: a field that is null or 0 in other becomes null or 0 here. A
        // null other throws NullPointerException at this first read.
        id = other.id;
        memberType = other.memberType;
        memberSubType = other.memberSubType;
        entitlementGroupId = other.entitlementGroupId;
        channelId = other.channelId;
        usingEntProfile = other.usingEntProfile;
        entProfileId = other.entProfileId;
        ccProfileId = other.ccProfileId;
        businessID = other.businessID;
        agentID = other.agentID;
        agentType = other.agentType;
        locale = other.locale;
        // A fresh map, so puts and removes on either member no longer affect the other, though
        // both maps hold the same value objects.
        extra = new HashMap<>(other.extra);
    }

    /**
     * Stores an extra value under the given key.
     */
    public void set(String key, Object value) {
        // Replaces any value already stored under the key.
        extra.put(key, value);
    }

    /**
     * Returns the extra value stored under the given key, or null.
     */
    public Object get(String key) {
        // Returns null both for a missing key and for a key stored with null; this class gives no
        // way to tell the two apart.
        return extra.get(key);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberSubType() {
        return memberSubType;
    }

    public void setMemberSubType(String memberSubType) {
        this.memberSubType = memberSubType;
    }

    public int getEntitlementGroupId() {
        return entitlementGroupId;
    }

    public void setEntitlementGroupId(int entitlementGroupId) {
        this.entitlementGroupId = entitlementGroupId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isUsingEntProfile() {
        return usingEntProfile;
    }

    public void setUsingEntProfile(boolean usingEntProfile) {
        this.usingEntProfile = usingEntProfile;
    }

    public String getEntProfileId() {
        return entProfileId;
    }

    /**
     * Sets the entitlement profile ID that {@link #getEntProfileId()} returns.
     */
    public void setEntitltmentProfileId(String entProfileId) {
        this.entProfileId = entProfileId;
    }

    public String getCCProfileId() {
        return ccProfileId;
    }

    public void setCCProfileId(String ccProfileId) {
        this.ccProfileId = ccProfileId;
    }

    public int getBusinessID() {
        return businessID;
    }

    public void setBusinessID(int businessID) {
        this.businessID = businessID;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }
}
