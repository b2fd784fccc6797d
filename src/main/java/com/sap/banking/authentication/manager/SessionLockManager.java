package com.sap.banking.authentication.manager;

import com.galtezo.beans.SecureUser;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.sap.banking.authentication.concurrent.SessionLockEvent;
import com.sap.banking.authentication.security.interfaces.SecurityHandler;
import com.sap.banking.common.cache.utils.CacheUtils;
import com.sap.banking.common.util.OSGIUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages user session locks across multiple server instances for concurrent session support.
 * This manager utilizes Hazelcast Map to maintain a distributed lock such that concurrent sessions 
 * for the same user across channels can be blocked.
 *
 */
public class SessionLockManager 
{
    private static final Logger logger = LoggerFactory.getLogger(SessionLockManager.class);


    /**
     * All members must use the same map name for the lock to be shared across the cluster.
     */
    public static final String USER_SESSION_LOCK_MAP = "SESSION_LOCK_MAP";

    public static final String CONCURRENT_USER_SESSION_MAP = "cache_ConcurrentSessionLockMap";
	
    /**
     * Publishers and this listener meet on this topic name.
     */
    public static final String FORCE_UNLOCK_TOPIC = "ForceUnlockSessionTopic";


    private static boolean _isInitialized = false;

    /** Hostname of this host. */
    private static String _hostName = null;

    /** Unique server ID of this host. */
    private static String _serverID = null;

    /** Concurrent user session lock processor. */
    private static Thread processorThread;

    private static SecurityHandler securityHandler = null;

    /** Local map to hold session lock events. */
    private static final ConcurrentMap<String, SessionLockEvent> _localSessionLockMap =  new ConcurrentHashMap<String, SessionLockEvent>();

    /** Hazelcast Instance. */
    private static HazelcastInstance hazelcastInstance;

    /** Queue for holding session lock events which need to be processed. */
    private static final SynchronousQueue<SessionLockEvent> _sessionLockEventQueue = new SynchronousQueue<SessionLockEvent>(true);


    /**
     * Empty Constructor. 
     */
    private SessionLockManager() 
    {
    }
	

    private static SecurityHandler getSecurityHandler() {
        // Looked up once on first use and cached for later calls.
        if (securityHandler == null) {
            securityHandler = (SecurityHandler) OSGIUtil.getBean("securityHandlerImpl");
        }
        return securityHandler;
    }

    /**
     * Initialize the SessionLockManager.
     */
    public static synchronized void initialize(HazelcastInstance hc) throws Exception 
    {
        // Later calls are no-ops, so the first HazelcastInstance passed stays in use.
        if (_isInitialized)
        return;

        hazelcastInstance = hc;
        try {
                _hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
                // Host name falls back to a fixed placeholder so initialization goes on when the
                // local name cannot be resolved.
                _hostName = "---";
        }

        InetSocketAddress isa = hc.getCluster().getLocalMember().getInetSocketAddress();
        _serverID = isa.getAddress().getHostAddress() + ":" + isa.getPort();

        // Initialize the user session lock processor.
        processorThread = new Thread(new SessionLockProcessor(hc), "BANKING:SessionLockManager.SessionLockProcessor");
        
        // The flag must be true before the thread starts, because run() loops only while it is
        // true and would otherwise exit at once.
        _isInitialized = true;
        processorThread.start();
    }

    /**
     * Checks if SessionLockManager is initialized.
     */
    public static boolean isInitialized() {
        return _isInitialized;
    }


    /**
     * Create a lock event for the user session.
     * 
     * @param sUser User details
     * @param sessionID user's session identifier
     * 
     * @return SessionLockEvent
     */
    public static SessionLockEvent lockUserSession (SecureUser sUser, String sessionID) {
        // Before initialize, no event is made and callers receive null.
        if (!_isInitialized)
        return null;

        final String thisMethod = "SessionLockManager.lockUserSession";
        log(Level.FINEST, thisMethod, "Entering method...");

        // Event type 1: lock
        SessionLockEvent event = new SessionLockEvent (1, sUser,
            sessionID, _hostName, _serverID);


        return event;
    }

    /**
     * Create a lock event for the user session and process the concurrent login.
     * 
     * @param sUser User details
     * @param sessionID user's session identifier
     * @param concurrentLogin Flag to check if client is allowed to support concurrent users
     * 
     * @return SessionLockEvent
     */
    public static SessionLockEvent lockUserSession(SecureUser sUser, String sessionID, String concurrentLogin) {
        if (!_isInitialized)
        return null;

        final String thisMethod = "SessionLockManager.lockUserSession";
        log(Level.FINEST, thisMethod, "Entering method...");

        SessionLockEvent event = new SessionLockEvent(1, sUser,
            sessionID, _hostName, _serverID, sUser.getChannelType(), concurrentLogin);
        
        // Status 1 when the security handler accepts this session as the active one, 2 when it
        // does not.
        if(getSecurityHandler().processConcurrentLogin(sUser, sessionID, concurrentLogin)) {
            event.setEventStatus(1, "Session persisted");
        } else {
            event.setEventStatus(2, "Not the active session");
        }

        return event;
    }
	
    /**
     * Create an unlock event for the user session and process the logout.
     * 
     * @param sUser User details
     * @param sessionID user's session identifier
     * 
     * @return SessionLockEvent
     */
    public static SessionLockEvent unlockUserSession(SecureUser sUser, String sessionID) {
        if (!_isInitialized)
        return null;

        final String thisMethod = "SessionLockManager.unlockUserSession";
        log(Level.FINEST, thisMethod, "Entering method...");

        // Event type 0: unlock
        SessionLockEvent event = new SessionLockEvent (0, sUser,
            sessionID, _hostName, _serverID);

        // Passes false here, while clearUserSessions passes true for the same logout flow.
        getSecurityHandler().processLogoutForConcurrentUserFlow(sUser, false);

        return event;
    }

    /**
     * Create an unlock event for the user session.
     * 
     * @param sUser User details
     * @param sessionID user's session identifier
     * @param concurrentLogin Flag to check if client is allowed to support concurrent users
     * 
     * @return SessionLockEvent
     */
    public static SessionLockEvent unlockUserSession (SecureUser sUser, String sessionID, String concurrentLogin) {
        if (!_isInitialized)
            return null;

        final String thisMethod = "SessionLockManager.unlockUserSession";
        log(Level.FINEST, thisMethod, "Entering method...");

        // Builds the unlock event only; unlike the two-argument form, no logout processing is done
        // here.
        SessionLockEvent event = new SessionLockEvent (0, sUser,
            sessionID, _hostName, _serverID, sUser.getChannelType(), concurrentLogin); 

        return event;
    }

    /**
     * Remove lock on a user session.
     * 
     * @param profileID Profile ID
     * @param userType User Type
     * 
     */
    public static void forceUnlockUserSession(int profileID, int userType) 
    {
        if (!_isInitialized)
            return;

        List<String> channelList = new ArrayList<String>();
        // The empty name builds an event without a channel, so the channel-less key is unlocked as
        // well as the Web, Mobile and Sms keys.
        channelList.add("");
        channelList.add("Web");
        channelList.add("Mobile");
        channelList.add("Sms");

        for (String channelName : channelList) {
            SecureUser sUser = new SecureUser();
            sUser.setProfileID(profileID);
            sUser.setUserType(userType);
            SessionLockEvent event = null;
            // Event type 2: force unlock
            if (channelName != null && channelName.trim().length() > 0) {
                sUser.setChannelType(channelName);
                // These events are built only to derive the user key and are never put on the
                // processor queue.
                event = new SessionLockEvent(2, sUser,
                        null, _hostName, _serverID, channelName, "2");
            } else {
                event = new SessionLockEvent(2, sUser,
                        null, _hostName, _serverID);

            }
            getSecurityHandler().forceUnlockConcurrentSession(event.getUserKey());
        }
        // Runs after the per-channel unlocks, whatever their outcome, so the cached sessions for
        // the profile are removed too.
        clearUserSessions(profileID);

    }

    /**
     * Cleanup User Sessions other than current session and across channels.
     * 
     * @param sUser user Details
     * @param excludeCurrentSession Flag to exclude current user's session
     * @param excludeChannelSessions Flag to exclude sessions on other channels
     * @param extra Additional parameters
     */
    public static void clearUserSessions(SecureUser sUser, boolean excludeCurrentSession, boolean excludeChannelSessions, Map<String, Object> extra) {
        String thisMethod = "SessionLockManager.clearUserSessions";

        // Any Throwable is caught so session cleanup never propagates a failure to the caller; the
        // cause is not logged.
        try {
            CacheUtils.clearUserSessions(sUser, excludeCurrentSession, excludeChannelSessions, extra);
            getSecurityHandler().processLogoutForConcurrentUserFlow(sUser,true);
        } catch(Throwable t) {
            log(Level.WARNING, thisMethod, "Unable to cleanup User sessions");
        }
    }

    public static void clearUserSessions(int profileID) {
        String thisMethod = "SessionLockManager.clearUserSessions";

        try {
            CacheUtils.clearUserSessions(Integer.valueOf(profileID));
        } catch(Throwable t) {
            log(Level.WARNING, thisMethod, "Unable to cleanup User sessions");
        }
    }

    /**
     * Check if User session is locked.
     * 
     * @param profileID user's profile/userID
     * @param userType user's type
     * @param agentID agent user's identifier
     * 
     * @return true if user session is locked
     */
    public static boolean isUserSessionLocked (int profileID, int userType, int agentID) {
        boolean bIsLocked = false;

        if (_isInitialized) {
            // Build the user key and check the distributed lock map.
            StringBuilder sb = new StringBuilder();
            // Key is profileID-userType, with -agentID added only when agentID is not 0; for
            // example 42, 1, 0 gives "42-1" and 42, 1, 7 gives "42-1-7".
            sb.append(profileID).append("-").append(userType);
            if (agentID != 0) {
                sb.append("-").append(agentID);
            }
            IMap map = hazelcastInstance.getMap(SessionLockManager.USER_SESSION_LOCK_MAP);
            // The session counts as locked when an entry exists for the key, not by the map's own
            // lock state.
            if (map.get(sb.toString()) != null) {
                    bIsLocked = true;
            }
        }		
        return bIsLocked;		
    }
	
    /**
     * Stop the session lock processor.
     */
    public static void shutdownAll() {
        // Clearing the flag stops the loop between events; the interrupt breaks a take() that is
        // already waiting.
        _isInitialized = false;
        processorThread.interrupt();
    }
	
    /**
     * Class to process the lock/unlock user session requests. Each request for
     * a lock/unlock is added to the _sessionLockEventQueue and this processor
     * picks the event from the queue and updates the Hazelcast map.
     * 
     *
     */
    private static class SessionLockProcessor implements Runnable, MessageListener 
    {
        HazelcastInstance hazelcastInstance = null;

        /**
         * Constructor.
         * 
         * @param hazelcastInstance Hazelcast Instance
         */
        public SessionLockProcessor (HazelcastInstance hazelcastInstance) {
            this.hazelcastInstance = hazelcastInstance;
        }

        /**
         * Main thread to process the events in the _sessionLockEventQueue queue.
         */
        public void run () {
            // Force-unlock messages from any cluster member arrive through onMessage and go
            // through the same queue, so they are handled in order with the other events.
            ITopic topic = hazelcastInstance.getTopic(SessionLockManager.FORCE_UNLOCK_TOPIC);
            topic.addMessageListener(this);

            final String threadName = Thread.currentThread().getName();
            SessionLockManager.log(Level.INFO, threadName, "Starting session lock processor...");

            // Retrieve and process the session lock events from the queue.
            while (SessionLockManager._isInitialized) {
                try {
                    // Retrieve the session lock event from the queue.
                    SessionLockEvent event = null;
                    // Blocks until some offer hands an event over directly; the queue is fair, so
                    // waiting producers are served in arrival order.
                    event = _sessionLockEventQueue.take();
                    if (event != null) {
                        try {
                            // Process the session lock event: 0 = unlock, 1 = lock, 2 = force unlock.
                            switch (event.getEventType()) {
                                case 0:
                                    processUnlockEvent(event);
                                break;
                                case 1:
                                    processLockEvent(event);
                                break;
                                case 2:
                                    processForceUnlockEvent(event);
                                break;
                                default:
                                    event.setEventStatus(2);
                                    event.setEventStatusMessage("Error: Invalid event type: " + event.getEventType());
                            }
                        }
                        catch (Exception e) {
                            event.setEventStatus(2);
                            event.setEventStatusMessage("Error: Unexpected Exception: " + e.toString());
                        }

                        // Wakeup the caller thread to let it know that this request is processed.
                        synchronized (event) {
                            event.notify();
                        }
                    }
                }
                catch (InterruptedException e) {
                    SessionLockManager.log(Level.INFO, threadName, "SessionLockProcessor thread intterrupted.");
                    // The interrupt flag is set again before leaving so the thread still reports
                    // that it was interrupted.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            SessionLockManager.log(Level.INFO, threadName, "Session lock processor stopped.");
        }
	
        /**
         * Process a lock user session request.
         * 
         * @param event Lock event object
         */
        private void processLockEvent(SessionLockEvent event) {
            String userKey = event.getUserKey();
            String sessionID = event.getSessionID();
            // Every lock, unlock and force-unlock path holds this monitor, so the local check and
            // the distributed map update happen as one step on this server.
            synchronized (_localSessionLockMap) {
                // First check for this lock on this server.
                if (_localSessionLockMap.containsKey(userKey)) {
                    // Check if same session is trying to get the lock.
                    SessionLockEvent lockedSession = _localSessionLockMap.get(userKey);
                    // The same session asking again gets success without touching the distributed
                    // map.
                    if (sessionID.equals(lockedSession.getSessionID())) {
                        // This is the same user session. Just return success back.
                        event.setEventStatus(1, "Success: Already locked by this server.");
                        if (lockedSession.getBlockingChannelType() != null) {
                                event.setBlockingChannelType(lockedSession.getBlockingChannelType());
                        }
                    }
                    else {
                        // Otherwise, someone else has the lock.
                        event.setEventStatus(2, "Failed: Already locked by this server.");
                        event.setBlockingIPAddress(lockedSession.getIPAddress());
                        if (lockedSession.getBlockingChannelType() != null) {
                            event.setBlockingChannelType(lockedSession.getBlockingChannelType());
                        }
                    }
                }
                else {
                    // Get the session lock for this user on the distributed system.
                    if (event.getChannelType() != null) {
                        // The lock owner records its own channel, so a later competing request can
                        // copy it from the stored event as the blocking channel.
                        event.setBlockingChannelType(event.getChannelType());
                    }
                    IMap map = hazelcastInstance.getMap(SessionLockManager.USER_SESSION_LOCK_MAP);
                    // The distributed lock is taken before the entry is written, so only one
                    // member at a time can store an event for this key.
                    boolean lockObtained = map.tryLock(userKey);
                    if (lockObtained) {
                        map.put(userKey, event);
                        // Add the lock to the local map.
                        _localSessionLockMap.put(userKey, event);
                        event.setEventStatus(1, "Success: Locked user session on distributed system.");
                    }
                    else {
                        // Failed to obtain lock.
                        event.setEventStatus(2, "Failed: Unable to obtain user session lock on distributed system.");
                        // Try to get lock details.
                        SessionLockEvent lockEvent = (SessionLockEvent) map.get(userKey);
                        // The holder's entry may be missing, so the blocking IP address is set
                        // only when an event is stored for the key.
                        if (lockEvent != null) {
                            event.setBlockingIPAddress(lockEvent.getIPAddress());
                        }
                    }
                }
            }
        }
	
        /**
         * Process an unlock user session request.
         * 
         * @param event Unlock event object
         */
        private void processUnlockEvent(SessionLockEvent event) {
            String userKey = event.getUserKey();
            String sessionID = event.getSessionID();
            synchronized (_localSessionLockMap) {
                SessionLockEvent lockedSession = _localSessionLockMap.get(userKey);
                if (lockedSession != null && java.util.Objects.equals(sessionID, lockedSession.getSessionID())) {
                    // Only remove the lock if it was obtained by this session on this server.
                    _localSessionLockMap.remove(userKey);
                    // Remove the lock from the distributed map.
                    IMap map = hazelcastInstance.getMap(SessionLockManager.USER_SESSION_LOCK_MAP);
                    // forceUnlock releases the key whichever thread or member holds it; a plain
                    // unlock would only work for the owning thread.
                    map.forceUnlock(userKey);
                    map.remove(userKey);
                    event.setEventStatus(3, "Success: Removed lock from distributed system.");
                }
                else {
                    // This lock wasn't obtained by this session on this server.
                    event.setEventStatus(4, "Failed: User session lock doesn't exist on this server.");
                }
            }
        }

        /**
         * Unlike processUnlockEvent, this clears the key whether or not this server or this
         * session took the lock.
         */
        private void processForceUnlockEvent(SessionLockEvent event) {
            String userKey = event.getUserKey();
                synchronized (_localSessionLockMap) {
                _localSessionLockMap.remove(userKey);
                    IMap map = hazelcastInstance.getMap(SessionLockManager.USER_SESSION_LOCK_MAP);
                map.forceUnlock(userKey);
                map.remove(userKey);
                event.setEventStatus(3, "Success: Removed lock from distributed system.");
            }
        }
        @Override 
        public void onMessage(Message message) {
             String thisMethod = "SessionLockManager.onMessage";
             SessionLockEvent event = (SessionLockEvent)message.getMessageObject();
             boolean offered = false;

             // The event's monitor is held from before the offer until wait() releases it, so the
             // processor's synchronized notify cannot run before this thread is waiting and the
             // wakeup is not lost.
             synchronized (event) {	
                try {
                    // The SynchronousQueue keeps no buffer, so this succeeds only if the processor
                    // reaches take() within 5 seconds; otherwise the event is dropped and only a
                    // warning is logged.
                    offered = _sessionLockEventQueue.offer(event, 5, TimeUnit.SECONDS);
                    if (offered) {
                        // Wait for processor to process the request and wake us up.
                        event.wait();
                    }
                }
                catch (InterruptedException e) {
                    // Interrupted while offering or waiting.
                    offered = false;
                }
             }
             if (offered) {
                log(Level.FINE, thisMethod, getEventStatusLogMessage(event, null));
            }
            else {
                // The request could not be handed to the processor.
                log(Level.WARNING, thisMethod, getEventStatusLogMessage(event, "Unable to process lock request"));
            }
        }
    }
	
    /**
     * Log informational, warning or low level tracing messages.
     * 
     * @param level Severity of the log record
     * @param where String indicating where message originated
     * @param message Log message data
     */
    private static void log (Level level, String where, String message) {
        String msg = buildLogMessage(where, message);

        // OFF suppresses the record; only FINE and FINEST map to debug, so FINER and CONFIG are
        // written at info.
        if (Level.OFF != level) {
            if (Level.SEVERE == level) {
                logger.error(msg);
            }
            else if (Level.WARNING == level) {
                logger.warn(msg);
            }
            else if (Level.FINE == level || Level.FINEST == level) {
                logger.debug(msg);
            }
            else {
                logger.info(msg);
            }
        }
    }

    /**
     * Builds a log message containing where and what.
     * 
     * @param where String containing where
     * @param message String containing what
     * 
     * @return String containing built log message
     */
    private static String buildLogMessage (String where, String message) {
        return SessionLockManager.buildLogMessage(where, message, null);
    }

    /**
     * Builds a log message containing where, what, and exception data.
     * 
     * @param where String containing where
     * @param message String containing what
     * @param t Throwable
     * 
     * @return String containing built log message
     */
    private static String buildLogMessage (String where, String message, Throwable t) {
        StringBuffer logBuf = new StringBuffer();
        if (where != null) {
            logBuf.append(where).append(": ");
        }
        logBuf.append(message);
        // Exception text is appended in brackets only when a Throwable is given.
        if (t != null) {
            logBuf.append(" [").append(t.toString()).append("]");
        }
        return logBuf.toString();
    }
	
    /**
     * Build a log message to display the session lock event status data.
     * 
     * @param event Session lock event.
     * @param prefixMsg Optional prefix message.
     * @return Log message
     */
    private static String getEventStatusLogMessage(SessionLockEvent event, String prefixMsg) {
        StringBuffer logBuf = new StringBuffer();
        if (prefixMsg != null) {
            logBuf.append(prefixMsg).append(": ");
        }
        logBuf.append("UserKey:[").append(event.getUserKey()).append("] ");
        logBuf.append("SessionID:[").append(event.getSessionID()).append("] ");
        // Status codes: 1 locked, 2 lock failed, 3 unlocked, 4 unlock failed; any other value adds
        // no text.
        switch (event.getEventStatus()) {
            case 1:
                logBuf.append("User session locked successfully");
                break;
            case 2:
                logBuf.append("User session lock failed");
                break;
            case 3:
                logBuf.append("User session unlocked successfully");
                break;
            case 4:
                logBuf.append("User session unlock failed");
                break;
        }
        if (event.getEventStatusMessage() != null) {
            logBuf.append(" - EventStatusMessage:[").append(event.getEventStatusMessage()).append("]");
        }
        return logBuf.toString();
    }

}
