/*
 * Holds shared string constants: action and attribute names, application and channel identifiers,
 * result codes, resource-bundle key prefixes, message keys for application, validation and
 * security errors, account types and a few flags. The class has no behavior.
 */
package com.sap.banking.common.util;

/**
 * Each static final String here is a compile-time constant, so its value is copied into the
 * classes that use it when they compile; changing a value means recompiling those classes too.
 */
public class Defines {


    public final static String LOGIN_ACTION = "LoginAction";
    public final static String PROFILE_ACTION = "ProfileAction";
    public final static String ADMIN_ACTION = "AdminAction";
    public final static String PROFILES = "Profiles";
    /**
     * PROFILE and CHANNEL_PROFILE hold the same text "Profile", so a string compare cannot tell
     * them apart.
     */
    public final static String PROFILE = "Profile";
    public final static String DEVICES = "Devices";
    public final static String SEARCH_ERROR = "SEARCH_ERROR";
    public final static String SHOW_MENU = "SHOW_MENU";
    public final static String SECURITY_LOGIN = "SecurityLogin";
    public final static String FLAG_LOGGEDOUT = "LoggedOut";

    // Applications
    public static final String APP_PROFILE = "profile";
    public static final String APP_OPERATIONS = "ops";

    // Channels
    public static final String CHANNEL_PROFILE = "Profile";
    public static final String CHANNEL_OPERATIONS = "Operations";

    // Generic result codes
    public final static String RC_ADD = "add";
    public final static String RC_EDIT = "edit";
    public final static String RC_CANCEL = "cancel";
    public final static String RC_DELETE = "delete";
    public final static String RC_SEARCH = "search";
    public final static String RC_DEVICE_REG = "deviceRegister";
    public final static String RC_DEVICE_EDIT = "deviceEdit";
    public final static String RC_TOKEN = "sendToken";
    public final static String RC_TESTMSG ="sendMsg";
    public final static String RC_INVALID_TOKEN = "invalidToken";
    public final static String RC_DEVICE_REG_FAILED = "registrationFailed";
    public final static String RC_CARRIERS = "carriers";
    public final static String RC_ENABLE_DISABLE_ALERTS = "enableDisable";
    public final static String RC_LOGOUT = "logout";
    public final static String RC_TESTMSGTOCP ="sendMsgToCP";

    // Resource Bundle Keys
    public static final String RSKEY_PREFIX_COUNTRY_CODE = "country_code_";
    public static final String RSKEY_PREFIX_CARRIER_ID = "carrier_id_";
    public static final String TC_RESOURCE_BUNDLE_PREFIX = "Carrier_TC_";
    public static final String RSKEY_PREFIX_LANGUAGE = "language_";
    public static final String RSKEY_PREFIX_BOOLEAN = "boolean_";
    public static final String RSKEY_PREFIX_PROFILE_STATUS = "profile_status_";
    public static final String RSKEY_PREFIX_DEVICE_STATUS = "device_status_";
    public static final String RSKEY_PREFIX_CONTACTPOINT_TYPE = "contactpoint_type_";
    public static final String RSKEY_PREFIX_CONTACTPOINT_STATUS = "status_active_";

    // Message loading -- Extern properties
    public static final String PACKAGE_PROFILE = "profile.";

    // General Application Error Codes
    public final static String AE_NO_LOGIN_ACTION = PACKAGE_PROFILE + "1";
    public final static String AE_NO_PROFILE_ACTION = PACKAGE_PROFILE + "2";
    public final static String AE_NO_PROFILES = PACKAGE_PROFILE + "3";
    public final static String AE_INVALID_PROFILE = PACKAGE_PROFILE + "4";
    public final static String AE_INVALID_DEVICE = PACKAGE_PROFILE + "5";
    public final static String AE_DEVICE_REG_FAILED = PACKAGE_PROFILE + "6";
    public final static String AE_USER_NOT_ENROLLED = PACKAGE_PROFILE + "7";
    public final static String AE_NO_ADMIN_ACTION = PACKAGE_PROFILE + "8";
    public final static String AE_INVALID_CONTACTPOINT = PACKAGE_PROFILE + "9";

    // Validation Error Codes
    public final static String VE_INVALID_MOBILE_NUMBER = PACKAGE_PROFILE + "1";
    public final static String VE_INVALID_TOKEN = PACKAGE_PROFILE + "2";
    public final static String VE_INVALID_DATE_RANGE = PACKAGE_PROFILE + "3";
    public final static String VE_INVALID_TIME = PACKAGE_PROFILE + "4";
    public final static String VE_MOBILE_NUMBER_IN_USE = PACKAGE_PROFILE + "5";
    public final static String VE_ONE_DATE_REQUIRED = PACKAGE_PROFILE + "6";
    public final static String VE_INVALID_NUMBER = PACKAGE_PROFILE + "7";
    // Contact Point Error Codes

    public final static String VE_INVALID_CP_NAME = PACKAGE_PROFILE + "8";
    public final static String VE_INVALID_CP_TYPE = PACKAGE_PROFILE + "9";
    /**
     * From here the numbering passes the application codes, so each value from "profile.10" to
     * "profile.17" belongs to one constant only.
     */
    public final static String VE_INVALID_CP_ADDRESSORNUMBER = PACKAGE_PROFILE + "10";
    public final static String VE_NO_CP_SELECTED_FOR_ALERT = PACKAGE_PROFILE + "11";
    public final static String VE_INVALID_DEVICE_NAME = PACKAGE_PROFILE + "12";
    public final static String VE_RESTRICTED_NUMBER = PACKAGE_PROFILE + "13";
    public final static String VE_EMAIL_IN_USE = PACKAGE_PROFILE + "14";
    public final static String VE_FAXNUM_IN_USE = PACKAGE_PROFILE + "15";

    // Security Error Codes
    public final static String VE_TOKEN_EXPIRED = PACKAGE_PROFILE + "16";
    public final static String VE_TOO_MANY_TOKEN_ATTEMPTS = PACKAGE_PROFILE + "17";

    //Account Types
    public final static String TYPE_CONSUMER = "consumer";
    public final static String TYPE_BUSINESS = "business";
    public final static String TYPE_BANK_EMPLOYEE = "bankemployee";

    //Safetypes
    public final static String DEVICE_NUMBER_MATCH = "device_number_match";

    public final static String MBANKING_ACCOUNTS = "mBankingAccounts";

    public final static String ALL_TRANSFERS_FLAG = "ALL_TRANSFERS";
    /**
     * GET_ALL_TRANSFERS and GET_ALL_PAYMENTS share the value "99999", so the value alone does not
     * distinguish them.
     */
    public final static String GET_ALL_TRANSFERS = "99999";
    public final static String ALL_PAYMENTS_FLAG = "ALL_PAYMENTS";
    public final static String GET_ALL_PAYMENTS = "99999";

}
