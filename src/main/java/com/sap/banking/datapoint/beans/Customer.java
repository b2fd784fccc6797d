/*
 * A serializable record of a customer's names, location, bank, group and account details, filled
 * through setters. Only the id and the customer category can be read back through methods here;
 * the other fields are written but have no getters in this class.
 */
package com.sap.banking.datapoint.beans;

import java.io.Serializable;

/**
 * A retail customer as kept in the retail customers cache, queried by its id.
 */
public class Customer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    private String middleName;
    private String userName;
    /**
     * Holds a ready-made sort key set by the caller; this class does not build it from the name
     * fields.
     */
    private String sortableFullNameWithLoginId;
    private String city;
    private String state;
    private String stateCode;
    /**
     * The only numeric field; as a primitive int it is 0 when never set, while the string fields
     * stay null.
     */
    private int affiliateBankID;
    private String accountStatus;
    /**
     * A String, unlike affiliateBankID, so the two bank fields are set independently and nothing
     * keeps them in step.
     */
    private String bankId;
    private String groupId;
    private String groupName;
    /**
     * Stored exactly as given; this class does no masking of its own.
     */
    private String maskSSN;
    private String customerType;
    private String customerCategory;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSortableFullNameWithLoginId(String sortableFullNameWithLoginId) {
        this.sortableFullNameWithLoginId = sortableFullNameWithLoginId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public void setAffiliateBankID(int affiliateBankID) {
        this.affiliateBankID = affiliateBankID;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setMaskSSN(String maskSSN) {
        this.maskSSN = maskSSN;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getCustomerCategory() {
        return customerCategory;
    }

    public void setCustomerCategory(String customerCategory) {
        this.customerCategory = customerCategory;
    }
}
