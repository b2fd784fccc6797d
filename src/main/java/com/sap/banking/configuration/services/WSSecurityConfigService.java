/*
 * Declares paired getters and setters for the web service token, user name and timeouts; the
 * timeouts are kept as strings, and every getter may throw a checked Exception.
 */
package com.sap.banking.configuration.services;

/**
 * The security settings of the web service calls: token, user and timeouts.
 */
public interface WSSecurityConfigService {

    String getNswsToken() throws Exception;

    void setNswsToken(String nswsToken);

    String getUserName() throws Exception;

    void setUserName(String userName);

    String getConnectionTimeout() throws Exception;

    void setConnectionTimeout(String connectionTimeout);

    String getReceiveTimeout() throws Exception;

    void setReceiveTimeout(String receiveTimeout);
}
