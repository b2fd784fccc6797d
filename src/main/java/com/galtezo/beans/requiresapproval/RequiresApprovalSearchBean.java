/*
 * Serializable lookup criteria that mirror RequiresApprovalBean's fields, plus a searchUsers flag.
 * The flag defaults to false, the group ID to 0 and the strings to null. Each setter stores its
 * argument unchanged, and nothing here checks that the fields agree, e.g. a member ID set while
 * searchUsers is false is kept as given.
 */
package com.galtezo.beans.requiresapproval;

import java.io.Serializable;

/**
 * The criteria of a requires-approval setting lookup: an operation, optionally on one object, for
 * one member (when users are searched) or for an entitlement group.
 */
public class RequiresApprovalSearchBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False by default, so a fresh bean describes a group lookup unless it is set.
     */
    private boolean searchUsers;
    /**
     * 0 when unset, which a group lookup would then use as its group ID.
     */
    private int groupId;
    /**
     * Member ID, type and subtype are null unless set.
     */
    private String memberId;
    private String memberType;
    private String memberSubType;
    private String operationName;
    /**
     * Null object type and ID leave the lookup without an object filter in these fields.
     */
    private String objectType;
    private String objectId;

    public boolean isSearchUsers() {
        return searchUsers;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberType() {
        return memberType;
    }

    public String getMemberSubType() {
        return memberSubType;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setSearchUsers(boolean searchUsers) {
        this.searchUsers = searchUsers;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setMemberSubType(String memberSubType) {
        this.memberSubType = memberSubType;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
