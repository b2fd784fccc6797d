/*
 * Serializable record of one requires-approval setting. It holds int IDs for the setting and
 * group, the member's ID, type and subtype, and the operation with an optional object type and ID.
 * Ints default to 0 and strings to null, and every setter stores its argument unchanged. The group
 * ID can be written but has no getter in this class.
 */
package com.galtezo.beans.requiresapproval;

import java.io.Serializable;

/**
 * One requires-approval setting: an operation, optionally on one object, that needs approval for
 * an entitlement group or for one member of it.
 */
public class RequiresApprovalBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set; nothing here assigns or checks it.
     */
    private int reqApprId;
    private int groupId;
    /**
     * Null when the setting applies to the whole group rather than to one member.
     */
    private String memberId;
    private String memberType;
    private String memberSubType;
    private String operationName;
    /**
     * Object type and ID are null when the setting covers the operation on any object.
     */
    private String objectType;
    private String objectId;

    public int getReqApprId() {
        return reqApprId;
    }

    public void setReqApprId(int reqApprId) {
        this.reqApprId = reqApprId;
    }

    /**
     * Write-only here: this class offers no getter for the group ID.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
