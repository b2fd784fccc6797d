package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;

/**
 * An administration grant: the grantee group administers the target group.
 */
public class EntitlementAdmin implements Serializable {

    private static final long serialVersionUID = 1L;

    private int granteeGroupId;
    private int targetGroupId;

    public int getGranteeGroupId() {
        return granteeGroupId;
    }

    public void setGranteeGroupId(int granteeGroupId) {
        this.granteeGroupId = granteeGroupId;
    }

    public int getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(int targetGroupId) {
        this.targetGroupId = targetGroupId;
    }
}
