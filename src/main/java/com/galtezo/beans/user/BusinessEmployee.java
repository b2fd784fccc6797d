package com.galtezo.beans.user;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;

/**
 * A user who works for a business customer, also used as search criteria for business employees.
 */
public class BusinessEmployee extends User {

    private static final long serialVersionUID = 1L;

    private int businessId;
    private EntitlementGroupMember entitlementGroupMember;

    public BusinessEmployee() {
    }

    /**
     * The ID of the employee's business.
     */
    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getBusinessId() {
        return businessId;
    }

    /**
     * The session user of the employee; a business ID set on the employee is its business.
     */
    @Override
    public SecureUser getSecureUser() {
        SecureUser sUser = super.getSecureUser();
        if (businessId > 0) {
            sUser.setBusinessID(String.valueOf(businessId));
        }
        return sUser;
    }

    /**
     * The customer type as a number; 0 when it is unset or not numeric.
     */
    public int getCustomerTypeValue() {
        String customerType = getCustomerType();
        if (customerType == null) {
            return 0;
        }
        try {
            return Integer.parseInt(customerType.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setEntitlementGroupMember(EntitlementGroupMember entitlementGroupMember) {
        this.entitlementGroupMember = entitlementGroupMember;
    }
}
