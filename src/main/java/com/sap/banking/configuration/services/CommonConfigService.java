/*
 * Declares getters and setters for server-wide settings; most getters may throw a checked
 * Exception, while the CSRF, proxy port, application type and read-only node reads do not.
 */
package com.sap.banking.configuration.services;

import java.util.Properties;

/**
 * The common configuration of the server: push notification, document storage, proxy, CSRF and
 * node settings.
 */
public interface CommonConfigService {

    void setPushNotificationServer(String pushNotificationServer);

    String getPushNotificationServer() throws Exception;

    boolean getConsumerShowRecurringModel() throws Exception;

    void setConsumerShowRecurringModel(boolean consumerShowRecurringModel);

    void setEnableBasicHttpAuthentication(boolean enableBasicAuthentication);

    boolean isEnableBasicHttpAuthentication() throws Exception;

    boolean isClearUserActiveSessionsOnConcurrentLogin() throws Exception;

    void setClearUserActiveSessionsOnConcurrentLogin(boolean clearUserActiveSessionsOnConcurrentLogin);

    String getDocumentStorageType() throws Exception;

    boolean isRepositoryBasedStorageType() throws Exception;

    /**
     * Unlike the other setters it takes no argument, so the value it sets cannot come from the
     * caller.
     */
    void setDocumentStorageType();

    String getDocumentRepositoryURL() throws Exception;

    String getProxyServer() throws Exception;

    /**
     * Returns an int without a throws clause, unlike getProxyServer, so a caller reading both must
     * still handle the Exception of the host read.
     */
    int getProxyServerPort();

    int getProxyServerConnectionTimeout() throws Exception;

    String getDocumentRepositoryTokenKey() throws Exception;

    String getApplicationType();

    /**
     * Declares only RuntimeException, so callers are not forced to catch anything around this
     * check.
     */
    boolean isStandardHttpCodeForODataExceptions() throws RuntimeException;

    String getDocumentRepositoryAuthType() throws Exception;

    /**
     * All the configuration properties.
     */
    Properties getConfigurationProperties() throws Exception;

    boolean isNodeBasedStorageType() throws Exception;

    /**
     * The web service URL of the application type joined with the given service path.
     */
    String getApplicationWebserviceUrl(String serviceUrl) throws Exception;

    int getRemindMeLaterDelayPeriod() throws Exception;

    int getRemindMeLaterMiniumLeadTime() throws Exception;

    int getDynamicCSRFMode();

    int getDynamicCSRFInterval();

    boolean isDynamicCSRFRefreshTokenValidationEnabled();

    /**
     * Whether this server node is read-only.
     */
    boolean isReadOnlyNode();
}
