package com.sap.banking.authentication.concurrent.bo;

import com.galtezo.beans.SecureUser;
import com.hazelcast.core.HazelcastInstance;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry;
import com.sap.banking.authentication.concurrent.SessionLockEvent;
import com.sap.banking.authentication.concurrent.annotations.LockManagerComponent;
import com.sap.banking.authentication.concurrent.interfaces.ISessionLockManager;
import com.sap.banking.authentication.manager.SessionLockManager;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * BO wrapper to access the SessionLockManager object from Spring
 * 
 *
 */
@LockManagerComponent
public class SessionLockManagerImpl implements ISessionLockManager {

	/**
	 * Must be set before init and before the persistent entry methods, which call it directly.
	 */
	protected HazelcastInstance hzInstance = null;

	public SessionLockManagerImpl() {
	}

	public HazelcastInstance getHzInstance() {
		return hzInstance;
	}

	@Autowired
	@Qualifier("hazelcastInstance_1")
	public void setHzInstance(HazelcastInstance mHzInstance) {
		this.hzInstance = mHzInstance;

	}

	/**
	 * Runs at start-up, after setHzInstance. Session lock state is static in
	 * SessionLockManager and shared by all instances.
	 */
	@PostConstruct
	public void init() throws Exception {

		SessionLockManager.initialize(hzInstance);
	}

	/**
	 * Runs when the container destroys this bean and does the same as shutdownAll.
	 */
	@PreDestroy
	public void shutDown() {

		SessionLockManager.shutdownAll();
	}

	public boolean isInitialized() {
		return SessionLockManager.isInitialized();
	}

	/**
	 * Try to lock the SecureUser
	 * 
	 * @param sUser
	 *            The SecureUser object
	 * @param sessionID
	 *            The SessionID to be locked
	 * @return SessionLockEvent
	 */
	public SessionLockEvent lockUserSession(SecureUser sUser, String sessionID) {
		return SessionLockManager.lockUserSession(sUser, sessionID);
	}

	/**
	 * Try to lock the SecureUser or UserSession and return the
	 * SessionLockEvent with details
	 * 
	 * @param sUser
	 *            The SecureUser object
	 * @param sessionID
	 *            The SessionID to be locked
	 * @param concurrentLogin
	 *            Concurrent login setting
	 * @return SessionLockEvent The SessionLockEvent returned
	 */
	public SessionLockEvent lockUserSession(SecureUser sUser, String sessionID, String concurrentLogin) {
		// concurrentLogin is passed through unchanged; the two-argument overload uses
		// SessionLockManager's own two-argument form.
		return SessionLockManager.lockUserSession(sUser, sessionID, concurrentLogin);
	}

	/**
	 * Force unlock the user session, removing all session instances
	 * 
	 * @param profileID
	 *            The profile id for the user
	 * @param userType
	 *            The user type
	 */
	public void forceUnlockUserSession(int profileID, int userType) {
		SessionLockManager.forceUnlockUserSession(profileID, userType);
	}

	/**
	 * Clear all user sessions for the profile ID
	 * 
	 * @param profileID
	 *            Profile Id to clear
	 */
	public void clearUserSessions(int profileID) {
		SessionLockManager.clearUserSessions(profileID);
	}

	/**
	 * Clears the user sessions of the given SecureUser.
	 * 
	 * @param sUser
	 *            The SecureUser object to be cleared
	 * @param excludeCurrentSession
	 *            Set whether to exclude current session
	 * @param excludeChannelSessions
	 *            Set whether to exclude channel sessions
	 * @param extra
	 *            Additional values
	 */
	public void clearUserSessions(SecureUser sUser, boolean excludeCurrentSession,
			boolean excludeChannelSessions, Map<String, Object> extra) {

		SessionLockManager.clearUserSessions(sUser, excludeCurrentSession, excludeChannelSessions,
				extra);
	}

	/**
	 * Check if <code>UserSession</code> is still locked
	 * 
	 * @param profileID
	 * @param userType
	 * @param agentID
	 * @return true if the user session is locked
	 */
	public boolean isUserSessionLocked(int profileID, int userType, int agentID) {
		return SessionLockManager.isUserSessionLocked(profileID, userType, agentID);
	}

	/**
	 * Shutdown the SessionLockManager
	 */
	public void shutdownAll() {
		SessionLockManager.shutdownAll();
	}

	@Override
	public SessionLockEvent unlockUserSession(SecureUser sUser, String sessionID) {
		return SessionLockManager.unlockUserSession(sUser, sessionID);
	}

	@Override
	public SessionLockEvent unlockUserSession(SecureUser sUser, String sessionID, String concurrentLogin) {
		return SessionLockManager.unlockUserSession(sUser, sessionID, concurrentLogin);
	}

	/**
	 * Returns null when no entry exists for userKey. A value of another type in the map fails the
	 * cast.
	 */
	public PersistentUserSessionEntry getPersistentUserSessionEntry(String userKey) {
		return (PersistentUserSessionEntry) hzInstance.getMap("cache_ConcurrentSessionLockMap").get(
				userKey);
	}

	public void addPersistentUserSession(String key, PersistentUserSessionEntry sessionEntry) {

		// The map name must match the one read in getPersistentUserSessionEntry. Either branch
		// leaves sessionEntry stored under key.
		if (hzInstance.getMap("cache_ConcurrentSessionLockMap").containsKey(key)) {
			hzInstance.getMap("cache_ConcurrentSessionLockMap").replace(key, sessionEntry);
		} else {
			hzInstance.getMap("cache_ConcurrentSessionLockMap").put(key, sessionEntry);
		}
	}

}
