/*
 * Holds a bank employee's ID, locale, affiliate bank IDs, job type ID and entitlement group member
 * as plain properties. getSecureUser turns the employee into a minimal SecureUser for code that
 * needs a session user, setting only the profile ID and the bank employee user type.
 */
package com.galtezo.beans.bankemployee;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An employee of the bank (user type 2), also used as search criteria for bank employees.
 */
public class BankEmployee implements Serializable {

    private static final long serialVersionUID = 1L;

    /** User type of bank employees. */
    private static final int BANK_EMPLOYEE_USER_TYPE = 2;

    private Locale locale;
    private String id;
    /**
     * A raw ArrayList whose elements are not type-checked; it is stored and returned as given, not
     * copied.
     */
    private ArrayList affiliateBankIds;
    private int jobTypeId;
    private EntitlementGroupMember entitlementGroupMember;

    public BankEmployee(Locale locale) {
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The affiliate bank IDs (as strings) to match when searching; "0" matches employees of no
     * particular affiliate bank.
     */
    public void setAffiliateBankIds(ArrayList affiliateBankIds) {
        this.affiliateBankIds = affiliateBankIds;
    }

    public ArrayList getAffiliateBankIds() {
        return affiliateBankIds;
    }

    /**
     * The entitlement group ID of the employee's job type; 0 when not yet looked up.
     */
    public int getJobTypeId() {
        return jobTypeId;
    }

    public void setJobTypeId(int jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public EntitlementGroupMember getEntitlementGroupMember() {
        return entitlementGroupMember;
    }

    public void setEntitlementGroupMember(EntitlementGroupMember entitlementGroupMember) {
        this.entitlementGroupMember = entitlementGroupMember;
    }

    /**
     * Builds a session user for this employee: a bank employee user type with the employee ID as
     * profile ID (0 when the ID is not numeric).
     */
    public SecureUser getSecureUser() {
        // Built with the no-argument SecureUser constructor, so it gets the JVM default locale
        // rather than this employee's locale, and every other field keeps its default value.
        SecureUser sUser = new SecureUser();
        int profileID = 0;
        try {
            // Example: ID "1234" gives profile ID 1234. "E12", an out-of-range number or a null ID
            // makes Integer.parseInt throw NumberFormatException, and the catch turns that into 0.
            profileID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            profileID = 0;
        }
        sUser.setProfileID(profileID);
        // Always 2, from the class constant, whatever the employee's job type.
        sUser.setUserType(BANK_EMPLOYEE_USER_TYPE);
        return sUser;
    }
}
