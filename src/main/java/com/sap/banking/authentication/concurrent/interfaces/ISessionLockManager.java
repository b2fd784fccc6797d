package com.sap.banking.authentication.concurrent.interfaces;

import com.galtezo.beans.SecureUser;
import com.sap.banking.authentication.concurrent.SessionLockEvent;

/**
 * Locks and unlocks user sessions across the cluster so that concurrent logins can be controlled.
 */
public interface ISessionLockManager {

    /**
     * Releases the session lock of the user and runs the logout processing.
     */
    SessionLockEvent unlockUserSession(SecureUser sUser, String sessionID);

    /**
     * Builds the unlock event of the user session for the given concurrent login setting.
     */
    SessionLockEvent unlockUserSession(SecureUser sUser, String sessionID, String concurrentLogin);
}
