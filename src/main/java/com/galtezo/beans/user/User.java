/*
 * Customer user bean built on ExtendABean. Most data sits in plain fields with setters, while the
 * bank ID and business ID live as extended attributes under fixed keys, reached through the
 * inherited get and set. Derived readers compute values on each call: the numeric ID, lower-cased
 * names, a sortable display name and a masked SSN. getSecureUser builds a SecureUser from the
 * fields once and caches it, so field changes made afterwards do not reach it.
 */
package com.galtezo.beans.user;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.ExtendABean;
import com.galtezo.beans.SecureUser;

import java.util.Locale;

/**
 * A customer user of the bank: directory entry, name, address, contact and sign-in data, with
 * further values as extended attributes (bank ID under "BANK_ID", business ID under
 * "BUSINESS_ID", dates, extended columns).
 */
public class User extends ExtendABean {

    private static final long serialVersionUID = 1L;

    /** Customer type of an entitlement profile. */
    public static final String CUSTOMER_TYPE_ENTITLEMENT_PROFILE = "4";
    /** Customer type of a primary user's entitlement profile. */
    public static final String CUSTOMER_TYPE_PRIMARY_ENTITLENMENT_PROFILE = "5";
    /** Customer type of a secondary user's entitlement profile. */
    public static final String CUSTOMER_TYPE_SECONDARY_ENTITLENMENT_PROFILE = "6";

    /**
     * Key used with the inherited get and set for the bank ID; getBankId casts whatever is stored
     * here to String.
     */
    private static final String BANK_ID = "BANK_ID";
    /**
     * Key read by getSecureUser for the business ID; this class has no setter for it, so the value
     * is placed through the inherited set.
     */
    private static final String BUSINESS_ID = "BUSINESS_ID";

    /**
     * Defaults to Locale.getDefault() through the no-argument constructor; it is read only when
     * getSecureUser first builds the session user, so setLocale after that call does not affect
     * the cached instance.
     */
    private Locale locale;
    /**
     * Kept as a string; getIdValue gives the numeric view used as the session user's profile ID.
     */
    private String id;
    private String extId;
    private String custId;
    /**
     * Stored as text; BusinessEmployee.getCustomerTypeValue parses it, and getSecureUser copies it
     * under "CUSTTYPE".
     */
    private String customerType;
    private String accountStatus;
    private int affiliateBankID;
    private int entitlementGroupId;
    private int servicesPackageId;
    /**
     * Copied into the session user when it is built.
     */
    private boolean usingEntProfiles;
    private String firstName;
    private String middleName;
    private String lastName;
    private String userName;
    private String password;
    private String ssn;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private String phone;
    private String phone2;
    private String dataPhone;
    private String faxPhone;
    private String email;
    private String timeout;
    private String passwordReminder;
    private String passwordReminder2;
    private String passwordClue;
    private String passwordClue2;
    private String personalBanker;
    private String gender;
    private String title;
    private String greeting;
    private String greetingType;
    private String serviceLevel;
    private String preferredContactMethod;
    private String preferredLanguage;
    private String termsAccepted;
    private DateTime termsAcceptedDate;
    private String primarySecondary;
    /**
     * Cache filled by the first getSecureUser call; it stays null until then and nothing in this
     * class resets it.
     */
    private SecureUser secureUser;

    public User() {
        // Delegates so that both constructors set the locale in one place.
        this(Locale.getDefault());
    }

    public User(Locale locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The directory ID as a string.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The directory ID as a number; 0 when it is unset or not numeric.
     */
    public int getIdValue() {
        try {
            // Trimming lets " 42 " parse as 42; "abc", "" or a number beyond the int range throws
            // and gives 0, so 0 stands for both unset and unparseable IDs.
            return id == null ? 0 : Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getBankId() {
        // The cast expects a String under this key; if another type was stored there through the
        // inherited set, this call throws ClassCastException.
        return (String) get(BANK_ID);
    }

    public void setBankId(String bankId) {
        set(BANK_ID, bankId);
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public int getAffiliateBankID() {
        return affiliateBankID;
    }

    public void setAffiliateBankID(int affiliateBankID) {
        this.affiliateBankID = affiliateBankID;
    }

    public int getEntitlementGroupId() {
        return entitlementGroupId;
    }

    public void setEntitlementGroupId(int entitlementGroupId) {
        this.entitlementGroupId = entitlementGroupId;
    }

    public void setServicesPackageId(int servicesPackageId) {
        this.servicesPackageId = servicesPackageId;
    }

    public boolean isUsingEntProfiles() {
        return usingEntProfiles;
    }

    public void setUsingEntProfiles(boolean usingEntProfiles) {
        this.usingEntProfiles = usingEntProfiles;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstNameLowerCase() {
        // toLowerCase without an argument uses the JVM default locale, not this user's locale; the
        // middle and last name versions below behave the same way and also return null for a null
        // name.
        return firstName == null ? null : firstName.toLowerCase();
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getMiddleNameLowerCase() {
        return middleName == null ? null : middleName.toLowerCase();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastNameLowerCase() {
        return lastName == null ? null : lastName.toLowerCase();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The name in sorting order with the login ID, e.g. "Doe, John A (jdoe)".
     */
    public String getSortableFullNameWithLoginId() {
        StringBuilder name = new StringBuilder();
        // Each part is added only when present; e.g. only last name "Lee" and user name "u1" give
        // "Lee (u1)", and without a last name the first name starts the string with no comma.
        if (lastName != null) {
            name.append(lastName);
        }
        if (firstName != null) {
            name.append(name.length() > 0 ? ", " : "").append(firstName);
        }
        // An empty middle name is skipped so no stray space appears, unlike the first and last
        // names, which are appended even when empty.
        if (middleName != null && !middleName.isEmpty()) {
            name.append(' ').append(middleName);
        }
        // Without a user name no parentheses are added; with only a user name the result starts
        // with a space, e.g. " (u1)".
        if (userName != null) {
            name.append(" (").append(userName).append(')');
        }
        return name.toString();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSSN() {
        return ssn;
    }

    public void setSSN(String ssn) {
        this.ssn = ssn;
    }

    /**
     * The SSN with all but its last four characters replaced by '*', or null without one.
     */
    public String getMaskSSN() {
        if (ssn == null) {
            return null;
        }
        // For SSNs of four characters or fewer, visible equals the length and nothing is masked;
        // e.g. "123456789" gives "*****6789", while "12" stays "12".
        int visible = Math.min(4, ssn.length());
        StringBuilder masked = new StringBuilder();
        // One '*' is added per hidden character, so the result keeps the original length.
        for (int i = 0; i < ssn.length() - visible; i++) {
            masked.append('*');
        }
        return masked.append(ssn.substring(ssn.length() - visible)).toString();
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The state code; the state is stored as its code.
     */
    public String getStateCode() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public void setDataPhone(String dataPhone) {
        this.dataPhone = dataPhone;
    }

    public void setFaxPhone(String faxPhone) {
        this.faxPhone = faxPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public void setPasswordReminder(String passwordReminder) {
        this.passwordReminder = passwordReminder;
    }

    public void setPasswordReminder2(String passwordReminder2) {
        this.passwordReminder2 = passwordReminder2;
    }

    public void setPasswordClue(String passwordClue) {
        this.passwordClue = passwordClue;
    }

    public void setPasswordClue2(String passwordClue2) {
        this.passwordClue2 = passwordClue2;
    }

    public String getPersonalBanker() {
        return personalBanker;
    }

    public void setPersonalBanker(String personalBanker) {
        this.personalBanker = personalBanker;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public void setGreetingType(String greetingType) {
        this.greetingType = greetingType;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public void setPreferredContactMethod(String preferredContactMethod) {
        this.preferredContactMethod = preferredContactMethod;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public void setTermsAccepted(String termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void setTermsAcceptedDate(DateTime termsAcceptedDate) {
        this.termsAcceptedDate = termsAcceptedDate;
    }

    /**
     * The user type column: whether this is a primary or a secondary user.
     */
    public String getPrimarySecondary() {
        return primarySecondary;
    }

    public void setPrimarySecondary(String primarySecondary) {
        this.primarySecondary = primarySecondary;
    }

    /**
     * The session user acting as this customer (user type 1), made on first call from the
     * directory ID, bank, business, customer type (as "CUSTTYPE"), entitlement group and locale;
     * later calls return the same instance.
     */
    public SecureUser getSecureUser() {
        // Built only once; values set on this user afterwards, such as a new name, bank or group,
        // are not copied into the cached instance.
        if (secureUser == null) {
            SecureUser sUser = new SecureUser(locale);
            sUser.setId(id);
            // The profile ID comes from getIdValue, so a non-numeric ID gives profile ID 0 while
            // setId still receives the original string.
            sUser.setProfileID(getIdValue());
            sUser.setUserType(1);
            sUser.setUserName(userName);
            sUser.setBankID(getBankId());
            // Read as Object and converted with toString, so a number stored under the key becomes
            // its text form; a missing key gives null.
            Object businessId = get(BUSINESS_ID);
            sUser.setBusinessID(businessId == null ? null : businessId.toString());
            sUser.setEntitlementID(entitlementGroupId);
            sUser.setUsingEntProfiles(usingEntProfiles);
            // With no customer type, the "CUSTTYPE" entry is left out rather than stored as null.
            if (customerType != null) {
                sUser.put("CUSTTYPE", customerType);
            }
            secureUser = sUser;
        }
        return secureUser;
    }
}
