/*
 * Holds a business's ID, bank, affiliate bank, services package and entitlement data as plain
 * fields. getEntitlementGroupMember builds a fresh entitlement member from the business ID and the
 * entitlement group ID every time it is called.
 */
package com.galtezo.beans.business;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;

import java.io.Serializable;

/**
 * A business customer of the bank, with its place in the entitlement group tree.
 */
public class Business implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Entitlement member type of businesses. */
    private static final String MEMBER_TYPE_BUSINESS = "BUSINESS";

    private int id;
    private String bankId;
    private int affiliateBankID;
    /**
     * The numeric entitlement group ID, set separately from the entitlementGroup object; this
     * number is what getEntitlementGroupMember uses.
     */
    private int entitlementGroupId;
    private int servicesPackageId;
    /**
     * A String flag; setSmallBusiness documents "1" as a small business, and no value is checked.
     */
    private String smallBusiness;
    private EntitlementGroup entitlementGroup;

    /**
     * The business ID as a number.
     */
    public int getIdValue() {
        return id;
    }

    public String getBankId() {
        return bankId;
    }

    public int getAffiliateBankID() {
        return affiliateBankID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setAffiliateBankID(int affiliateBankID) {
        this.affiliateBankID = affiliateBankID;
    }

    public void setEntitlementGroupId(int entitlementGroupId) {
        this.entitlementGroupId = entitlementGroupId;
    }

    public void setServicesPackageId(int servicesPackageId) {
        this.servicesPackageId = servicesPackageId;
    }

    /**
     * "1" marks a small business.
     */
    public void setSmallBusiness(String smallBusiness) {
        this.smallBusiness = smallBusiness;
    }

    public void setEntitlementGroup(EntitlementGroup entitlementGroup) {
        this.entitlementGroup = entitlementGroup;
    }

    /**
     * The entitlement member that stands for this business: member type BUSINESS, the business ID
     * as member ID and the business's entitlement group.
     */
    public EntitlementGroupMember getEntitlementGroupMember() {
        // A new member on every call, so changes made to it do not touch this business.
        EntitlementGroupMember member = new EntitlementGroupMember();
        // The int ID becomes its decimal string, so 305 gives "305", and an unset ID gives "0".
        member.setId(String.valueOf(id));
        member.setMemberType(MEMBER_TYPE_BUSINESS);
        member.setEntitlementGroupId(entitlementGroupId);
        return member;
    }
}
