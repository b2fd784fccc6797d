package com.sap.banking.sso.bo.interfaces;

import com.galtezo.beans.SecureUser;
import com.sap.banking.sso.exception.SSOException;

import java.util.Map;

/**
 * Business object for single sign-on into the mobile banking modules.
 */
public interface SSO {

    /**
     * The sign-on URL of the module for the user's session, or null when the module is unknown or
     * the secure path is not its application's.
     */
    String getMBSSOURL(SecureUser sUser, String sessionID, String userLang, String securePath,
            String moduleName, Map<String, Object> extra) throws SSOException;

    /**
     * The name of the cookie that carries the session ID.
     */
    String getSessionIdCookieName() throws SSOException;
}
