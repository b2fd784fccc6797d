/*
 * Records one administration grant as three plain properties. The ints start at 0 and canExtend at
 * false, so a new instance grants no right to extend until set.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;

/**
 * An administration grant: the grantee group administers the target group and its descendants;
 * with canExtend it may also grant that right to other groups.
 */
public class EntitlementAdmin implements Serializable {

    private static final long serialVersionUID = 1L;

    private int granteeGroupId;
    private int targetGroupId;
    private boolean canExtend;

    public int getGranteeGroupId() {
        return granteeGroupId;
    }

    /**
     * No check ties grantee and target: the same group ID may be set in both.
     */
    public void setGranteeGroupId(int granteeGroupId) {
        this.granteeGroupId = granteeGroupId;
    }

    public int getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(int targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public boolean isCanExtend() {
        return canExtend;
    }

    public void setCanExtend(boolean canExtend) {
        this.canExtend = canExtend;
    }
}
