/*
 * Holds one entitlement profile as a mutable bean whose fields fall into three sets: identity
 * (member, profile ID as text and as int, channel, parent), the profile's own description and
 * status, and the approval trail of its cloned copy. crossChannel is the one flag with two
 * setters, setCrossChannel and setPerChannel, which write it with opposite meanings. A
 * cross-channel profile names its per-channel children two ways: xchildprofiles holds their IDs
 * and childProfiles holds whole profile objects, filled one at a time by addChildProfiles. The two
 * lists are independent, and nothing here keeps them in step.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entitlement profile (a row of ent_profile_info, optionally seen through a member's mapping
 * in ent_user_profiles), with the state of its cloned copy and, for a cross-channel profile, its
 * per-channel child profiles.
 */
public class EntitlementProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberId;
    /**
     * The text ID and profileIdValue are stored apart; setting one doesn't update the other, so a
     * caller that changes one changes both to keep them matching.
     */
    private String profileId;
    private int profileIdValue;
    private String channelId;
    private String parentProfileId;
    private String profileName;
    private boolean active;
    private boolean crossChannel;
    /**
     * Kept as text even when set from a number, so comparisons are by string: "08" and "8" differ.
     */
    private String profileSubType;
    /**
     * Primitive int fields read 0 when unset, the same as a real value of 0.
     */
    private int profileScope;
    private String description;
    private int profileCategory;
    private String status;
    private boolean canSubscribe;
    private String clonedProfileId;
    private String clonedProfileTrackingId;
    /**
     * Primitive long, so an unset creation time reads 0, not null.
     */
    private long clonedProfileCreateTime;
    private String clonedProfileRejectReason;
    private String clonedProfileCreatedBy;
    private String clonedProfileSubmittedBy;
    private String clonedProfileApprovedBy;
    /**
     * Primitive int: 0 both when unset and for any status coded 0.
     */
    private int clonedProfileStatus;
    /**
     * Null until set; getXchildprofiles returns the stored list itself, so a caller changing it
     * changes the profile.
     */
    private List<String> xchildprofiles;
    /**
     * Null until setChildProfiles or addChildProfiles supplies a list, so getChildProfiles may
     * return null.
     */
    private List<EntitlementProfile> childProfiles;

    public EntitlementProfile() {
    }

    /**
     * Fills member, profile and channel only; every other field keeps its default of null, 0 or
     * false.
     */
    public EntitlementProfile(String memberId, String profileId, String channelId) {
        this.memberId = memberId;
        this.profileId = profileId;
        this.channelId = channelId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public int getProfileIdValue() {
        return profileIdValue;
    }

    public void setProfileIdValue(int profileIdValue) {
        this.profileIdValue = profileIdValue;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setParentProfileId(String parentProfileId) {
        this.parentProfileId = parentProfileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCrossChannel() {
        return crossChannel;
    }

    public void setCrossChannel(boolean crossChannel) {
        this.crossChannel = crossChannel;
    }

    /**
     * A profile is either cross-channel or per-channel, so this is the inverse of setCrossChannel.
     */
    public void setPerChannel(boolean perChannel) {
        // Example: setPerChannel(true) leaves crossChannel false; whichever of the two setters
        // runs last wins.
        this.crossChannel = !perChannel;
    }

    public String getProfileSubType() {
        return profileSubType;
    }

    public void setProfileSubType(String profileSubType) {
        this.profileSubType = profileSubType;
    }

    /**
     * Sets the sub-type from its number, e.g. 8 gives the sub-type "8" (personal profile).
     */
    public void setProfileSubTypeValue(int profileSubType) {
        // Negative numbers keep their sign, e.g. -1 gives "-1"; the int itself is not stored.
        this.profileSubType = Integer.toString(profileSubType);
    }

    public int getProfileScope() {
        return profileScope;
    }

    public void setProfileScope(int profileScope) {
        this.profileScope = profileScope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProfileCategory() {
        return profileCategory;
    }

    public void setProfileCategory(int profileCategory) {
        this.profileCategory = profileCategory;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCanSubscribe() {
        return canSubscribe;
    }

    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }

    public String getClonedProfileId() {
        return clonedProfileId;
    }

    public void setClonedProfileId(String clonedProfileId) {
        this.clonedProfileId = clonedProfileId;
    }

    public String getClonedProfileTrackingId() {
        return clonedProfileTrackingId;
    }

    public void setClonedProfileTrackingId(String clonedProfileTrackingId) {
        this.clonedProfileTrackingId = clonedProfileTrackingId;
    }

    public void setClonedProfileCreateTime(long clonedProfileCreateTime) {
        this.clonedProfileCreateTime = clonedProfileCreateTime;
    }

    public String getClonedProfileRejectReason() {
        return clonedProfileRejectReason;
    }

    public void setClonedProfileRejectReason(String clonedProfileRejectReason) {
        this.clonedProfileRejectReason = clonedProfileRejectReason;
    }

    public String getClonedProfileCreatedBy() {
        return clonedProfileCreatedBy;
    }

    public void setClonedProfileCreatedBy(String clonedProfileCreatedBy) {
        this.clonedProfileCreatedBy = clonedProfileCreatedBy;
    }

    public String getClonedProfileSubmittedBy() {
        return clonedProfileSubmittedBy;
    }

    public void setClonedProfileSubmittedBy(String clonedProfileSubmittedBy) {
        this.clonedProfileSubmittedBy = clonedProfileSubmittedBy;
    }

    public String getClonedProfileApprovedBy() {
        return clonedProfileApprovedBy;
    }

    public void setClonedProfileApprovedBy(String clonedProfileApprovedBy) {
        this.clonedProfileApprovedBy = clonedProfileApprovedBy;
    }

    public int getClonedProfileStatus() {
        return clonedProfileStatus;
    }

    public void setClonedProfileStatus(int clonedProfileStatus) {
        this.clonedProfileStatus = clonedProfileStatus;
    }

    /**
     * The ids of the child (per-channel) profiles of a cross-channel profile.
     */
    public List<String> getXchildprofiles() {
        return xchildprofiles;
    }

    public void setXchildprofiles(List<String> xchildprofiles) {
        this.xchildprofiles = xchildprofiles;
    }

    public List<EntitlementProfile> getChildProfiles() {
        return childProfiles;
    }

    public void setChildProfiles(List<EntitlementProfile> childProfiles) {
        // Replaces the whole list; addChildProfiles then appends to this same list, and a null
        // here makes the next add start a new one.
        this.childProfiles = childProfiles;
    }

    /**
     * Appends one child profile, creating the child list on first use.
     */
    public void addChildProfiles(EntitlementProfile childProfile) {
        // A profile that never gets a child keeps childProfiles null rather than an empty list.
        if (childProfiles == null) {
            childProfiles = new ArrayList<EntitlementProfile>();
        }
        // No duplicate check: adding the same child twice stores it twice.
        childProfiles.add(childProfile);
    }
}
