/*
 * Declares password login, OBO login and logout, and OCB authentication, with getters for the OCB
 * credentials and the agent user and profile names. login answers with a string map, while the OBO
 * and OCB calls answer with a SecureUser and may throw.
 */
package com.sap.banking.common.bo.interfaces;

import com.galtezo.beans.SecureUser;

import java.util.Map;

/**
 * Logs users in and out against the authentication service, including the on-behalf-of (OBO)
 * logins of agents.
 */
public interface LoginHandler {

    Map<String, String> login(String userId, String password, String appType, String channelType);

    SecureUser oboLogin(String userName, Map<String, String> headers) throws Exception;

    void oboLogOut(SecureUser secureUser) throws Exception;

    /**
     * Receives the handler's settings.
     */
    void updateConfiguration(Map<String, ?> properties);

    SecureUser authenticateOCB(String oboUserName, String profileName, Map<String, String> headers,
            Map<String, Object> extra) throws Exception;

    String getOcbUserName();

    String getOcbPassword();

    String getAgentUserName();

    String getAgentProfileName();
}
