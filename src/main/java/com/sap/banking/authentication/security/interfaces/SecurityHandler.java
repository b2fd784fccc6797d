package com.sap.banking.authentication.security.interfaces;

import com.galtezo.beans.SecureUser;

/**
 * Security checks of the login flow: decides which session of a user is the active one when
 * concurrent logins are controlled, and cleans up on logout or forced unlock.
 */
public interface SecurityHandler {

    /**
     * Records the login of the session under the concurrent login setting.
     *
     * @return true when this session is the user's active session
     */
    boolean processConcurrentLogin(SecureUser sUser, String sessionID, String concurrentLogin);

    /**
     * Clears the concurrent session state of the user at logout.
     *
     * @param clearAllSessions true when all of the user's sessions are being cleared
     */
    void processLogoutForConcurrentUserFlow(SecureUser sUser, boolean clearAllSessions);

    /**
     * Releases the concurrent session held under the given user key.
     */
    void forceUnlockConcurrentSession(String userKey);
}
