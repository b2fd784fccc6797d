/*
 * Serializable, cloneable holder of one entitlement expression.
 */
package com.galtezo.beans.reporting;

import com.galtezo.csil.beans.entitlements.EntitlementExpression;

import java.io.Serializable;

/**
 * The criteria of a report, with the entitlement expression a user must satisfy to run it.
 * A clone is a shallow copy.
 */
public class ReportCriteria implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private EntitlementExpression entitlementExpression;

    public EntitlementExpression getEntitlementExpression() {
        return entitlementExpression;
    }

    public void setEntitlementExpression(EntitlementExpression entitlementExpression) {
        this.entitlementExpression = entitlementExpression;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the field reference, so the clone and the original share one
            // EntitlementExpression. The catch is needed only to satisfy the checked exception,
            // and rethrowing unchecked lets callers skip handling it.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
