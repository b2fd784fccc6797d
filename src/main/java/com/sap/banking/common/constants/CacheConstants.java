/*
 * Collects the names of the distributed caches as string constants, grouped by area: sessions and
 * wizards, entitlements, accounts, audit, notification processing and registered transactions.
 * Callers pass these names to the cache service, which finds a cache by its exact name, so
 * changing a value points the code at a different cache.
 */
package com.sap.banking.common.constants;

/**
 * Names of the distributed caches. Each name is also the name of a Hazelcast map; the cache
 * service registers every configured map whose name starts with "cache_".
 */
public final class CacheConstants {

    /** Logged-in users (SecureUser), kept in sync with the cache store table. */
    public static final String SECURE_USER = "cache_SecureUser";
    /** Security contexts of the sessions, kept in sync with the cache store table. */
    public static final String SECURITY_CONTEXT = "cache_SecurityContext";
    /** Wizard (multi-step) transactions in progress. */
    public static final String TEMP_TRANSACTION = "cache_TempTransaction";

    /** Entitlement checks; its statistics are reported empty. */
    public static final String ENTITLEMENT = "cache_Entitlement";
    /**
     * Each kind of entitlement data has its own cache under its own map name, apart from
     * cache_Entitlement.
     */
    public static final String ENTITLEMENT_MASTER_CHANNELS = "cache_EntitlementMasterChannels";
    public static final String ENTITLEMENT_PROFILE = "cache_EntitlementProfile";
    public static final String ENTITLEMENT_PROFILE_FEATURE = "cache_EntitlementProfileFeature";
    public static final String ENTITLEMENT_USER_PROFILE = "cache_EntitlementUserProfile";
    public static final String ENTITLEMENT_USER_PERSONAL_PROFILE = "cache_EntitlementUserPersonalProfile";
    public static final String PER_ACCOUNT_RESTRICTIONS = "cache_PerAccountRestrictions";

    public static final String ACCOUNT_GROUPS = "cache_AccountGroups";
    public static final String ACCOUNTS = "cache_Accounts";
    public static final String BANKING_ACCOUNTS = "cache_BankingAccounts";
    public static final String TRANSFER_TEMPLATES = "cache_TransferTemplates";

    public static final String AUDIT_LOG = "cache_AuditLog";
    public static final String CUSTOMER_ACTIVITY = "cache_CustomerActivity";

    /** Last notification message processed per cluster by the inter-cluster reaper. */
    public static final String DNF_LAST_PROCESSED_NM_INFO = "cache_DNFLastProcessedNMInfo";
    /** Notification messages already processed on this cluster. */
    public static final String DNF_NOTIFICATION_MESSAGE_STATUS = "cache_DNFNotificationMessageStatus";
    /** Platform-wide values such as the reaper's heartbeat. */
    public static final String PLATFORM_MAP = "cache_PlatformMap";

    /**
     * Register transaction data, plus two caches for its forecast: one for the source side and one
     * for the sink side.
     */
    public static final String REGISTER_TRANSACTIONS = "cache_RegisterTransactions";
    public static final String REGTRANS_FORECAST_SINK = "cache_RegTransForecastSink";
    public static final String REGTRANS_FORECAST_SOURCE = "cache_RegTransForecastSource";

    /**
     * Private so the constants class is never instantiated.
     */
    private CacheConstants() {
    }
}
