/*
 * Carries the session user's data as plain fields with getters and setters; several int fields can
 * also be set from decimal strings through toInt. The locale given at construction is what
 * getLocaleLanguage falls back to when no UserLocale with a locale is set. The application type
 * string decides isConsumerUser and isCorporateUser. A separate mutable map holds any other
 * properties that callers put by name.
 */
package com.galtezo.beans;

import com.galtezo.beans.user.UserLocale;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user of a session: identity, type, bank, business and entitlement data, plus a
 * map of custom properties (such as the tokens kept at login).
 */
public class SecureUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int profileID;
    private int primaryUserID;
    private int userType;
    private String userName;
    private String bankID;
    private String affiliateID;
    private int businessID;
    private String businessCustId;
    private String businessCIF;
    private String baseCurrency;
    /**
     * Compared without regard to case against "Consumers" and "Business"; while it is null or any
     * other value, both isConsumerUser and isCorporateUser return false.
     */
    private String appType;
    private String channelType;
    private String currentMfaType;
    private int entitlementID;
    private boolean usingEntProfiles;
    /**
     * Boxed Booleans stay null until set, so "not set" is kept apart from false.
     */
    private Boolean needToAcceptTerms;
    private Boolean carrierTermsAccepted;
    private Boolean smallBusinessUser;
    private String bpwFIID;
    private String deviceId;
    /**
     * Another SecureUser held by reference, not copied, so changes made through getAgent show on
     * this user.
     */
    private SecureUser agent;
    /**
     * Set only by the constructors. The no-argument constructor uses the JVM default locale, and
     * passing null leaves it null.
     */
    private Locale locale;
    private UserLocale userLocale;
    /**
     * Final and created once per user, so it is never null.
     */
    private final HashMap<String, Object> map = new HashMap<String, Object>();

    public SecureUser() {
        this(Locale.getDefault());
    }

    public SecureUser(Locale locale) {
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    /**
     * Sets the profile ID from its decimal string form; null or empty gives 0.
     */
    public void setProfileID(String profileID) {
        // Example: " 42 " is trimmed and gives 42. A non-numeric string such as "4x" throws
        // NumberFormatException and leaves the old value in place.
        this.profileID = toInt(profileID);
    }

    public int getPrimaryUserID() {
        return primaryUserID;
    }

    public void setPrimaryUserID(int primaryUserID) {
        this.primaryUserID = primaryUserID;
    }

    /**
     * The user type; 2 marks an agent (bank employee) signed in.
     */
    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * Sets the user type from its decimal string form; null or empty gives 0.
     */
    public void setUserType(String userType) {
        this.userType = toInt(userType);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBankID() {
        return bankID;
    }

    public void setBankID(String bankID) {
        this.bankID = bankID;
    }

    public String getAffiliateID() {
        return affiliateID;
    }

    public void setAffiliateID(String affiliateID) {
        this.affiliateID = affiliateID;
    }

    /**
     * The ID of the user's business, 0 for a user without one.
     */
    public int getBusinessID() {
        return businessID;
    }

    /**
     * Sets the business ID from its decimal string form; null or empty means no business (0).
     */
    public void setBusinessID(String businessID) {
        // The class has no int setter for this field, so the string form parsed by toInt is the
        // only way in.
        this.businessID = toInt(businessID);
    }

    public String getBusinessCustId() {
        return businessCustId;
    }

    public void setBusinessCustId(String businessCustId) {
        this.businessCustId = businessCustId;
    }

    /**
     * Replaces the business customer ID, e.g. with null when the user is not a business user.
     */
    public void updateBusinessCustId(String businessCustId) {
        // Does the same as setBusinessCustId: both simply replace the field.
        this.businessCustId = businessCustId;
    }

    public void setBusinessCIF(String businessCIF) {
        this.businessCIF = businessCIF;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    /**
     * Sets the application type, the name of the user type group ("Business" or "Consumers").
     */
    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * Whether the user signs in to the consumer application.
     */
    public boolean isConsumerUser() {
        // Calling equalsIgnoreCase on the constant means a null appType gives false without an
        // exception; "CONSUMERS" also counts.
        return "Consumers".equalsIgnoreCase(appType);
    }

    /**
     * Whether the user signs in to the business application.
     */
    public boolean isCorporateUser() {
        return "Business".equalsIgnoreCase(appType);
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setCurrentMfaType(String currentMfaType) {
        this.currentMfaType = currentMfaType;
    }

    /**
     * The ID of the user's entitlement group.
     */
    public int getEntitlementID() {
        return entitlementID;
    }

    public void setEntitlementID(int entitlementID) {
        this.entitlementID = entitlementID;
    }

    /**
     * Sets the entitlement group ID from its decimal string form; null or empty gives 0.
     */
    public void setEntitlementID(String entitlementID) {
        this.entitlementID = toInt(entitlementID);
    }

    public boolean isUsingEntProfiles() {
        return usingEntProfiles;
    }

    public void setUsingEntProfiles(boolean usingEntProfiles) {
        this.usingEntProfiles = usingEntProfiles;
    }

    public void setNeedToAcceptTerms(Boolean needToAcceptTerms) {
        this.needToAcceptTerms = needToAcceptTerms;
    }

    public void setCarrierTermsAccepted(Boolean carrierTermsAccepted) {
        this.carrierTermsAccepted = carrierTermsAccepted;
    }

    public void setSmallBusinessUser(Boolean smallBusinessUser) {
        this.smallBusinessUser = smallBusinessUser;
    }

    public void setBPWFIID(String bpwFIID) {
        this.bpwFIID = bpwFIID;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The agent acting for this user, or null.
     */
    public SecureUser getAgent() {
        return agent;
    }

    public void setAgent(SecureUser agent) {
        this.agent = agent;
    }

    public Locale getLocale() {
        return locale;
    }

    public UserLocale getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(UserLocale userLocale) {
        this.userLocale = userLocale;
    }

    /**
     * The user's locale as a string such as "en_US": that of the user locale when one is set.
     */
    public String getLocaleLanguage() {
        // The UserLocale wins only when it exists and has a non-null locale. Otherwise the
        // constructor locale is used, and if that is null the result is null.
        Locale l = (userLocale != null && userLocale.getLocale() != null) ? userLocale.getLocale() : locale;
        return l == null ? null : l.toString();
    }

    /**
     * Stores a custom property.
     */
    public void put(String key, Object value) {
        map.put(key, value);
    }

    /**
     * The custom property stored under the key, or null.
     */
    public Object get(String key) {
        return map.get(key);
    }

    /**
     * The custom properties.
     */
    public Map<String, Object> getMap() {
        // Returns the live map, not a copy, so the caller's changes show in get and put.
        return map;
    }

    private static int toInt(String value) {
        // Input that is blank after trimming gives 0. Any other input must be a decimal int, or
        // Integer.parseInt throws NumberFormatException, including for values beyond the int
        // range.
        return (value == null || value.trim().isEmpty()) ? 0 : Integer.parseInt(value.trim());
    }
}
