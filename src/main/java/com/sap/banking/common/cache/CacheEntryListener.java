/*
 * Reacts to cache evictions, such as idle-time or timeout expiry, of entries that wrap a
 * SecureUser. The evicted CacheEntry is unwrapped and the user's session locks are released
 * through the session lock manager looked up via OSGi. Cache invalidation for that user and the
 * entry key is then queued as a CacheInvalidateTask on this listener's own thread pool. Evicted
 * values of any other kind are ignored.
 */
package com.sap.banking.common.cache;

import com.galtezo.beans.SecureUser;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.sap.banking.authentication.concurrent.interfaces.ISessionLockManager;
import com.sap.banking.common.cache.beans.CacheEntry;
import com.sap.banking.common.cache.utils.CacheUtils;
import com.sap.banking.common.util.OSGIUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *       Incase of entry expires because of timeout or idle time expiry
 *       then the secure user possibly lost handle to token. So remove the token map.
 */
public class CacheEntryListener implements EntryEvictedListener<Object, Object> {

    private static final Logger logger = LoggerFactory.getLogger(CacheEntryListener.class);
    /**
     * A cached pool creates threads as needed and reuses idle ones, so the invalidation runs off
     * the eviction callback thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void entryEvicted(EntryEvent<Object, Object> entryEvent)
    {
        // The evicted value is read from the old value of the event, not the current value.
        Object eventObject = entryEvent.getOldValue();
        Object keyObject = entryEvent.getKey();
        String key = null;
        logger.info(" In the CacheEntryListener.entryEvicted " + eventObject);
        try
        {
            if (eventObject != null && eventObject instanceof CacheEntry)
            {
                @SuppressWarnings("unchecked")
                CacheEntry<Object> cacheEntry = (CacheEntry<Object>) eventObject;
                Object objValue = cacheEntry.data;
                if (objValue != null && objValue instanceof SecureUser)
                {
                    SecureUser secureUser = (SecureUser) objValue;
                    logger.info(" Secure User Evicted because of idle time or timeout");
                    ISessionLockManager sessionLockManager = (ISessionLockManager) OSGIUtil.getBean(ISessionLockManager.class);
                    // Release the session locks held for the given user
                    sessionLockManager.unlockUserSession(secureUser, null);
                    // Both unlock overloads are called for the same user, one after the other,
                    // with a null second argument.
                    sessionLockManager.unlockUserSession(secureUser, null, "2");
                    // A missing key leaves key null, and the task receives null.
                    if (keyObject != null)
                    {
                        key = keyObject.toString();
                    }
                    Runnable cacheTask = new CacheInvalidateTask(secureUser, key);
                    // Exceptions thrown inside the task are held in the discarded Future, so the
                    // catch below never sees them.
                    executorService.submit(cacheTask);
                }
            }
        }
        catch (Exception e)
        {
            // Lookup or unlock failures are only logged, so the eviction callback does not throw.
            logger.error("Error in CacheEntryListener.entryEvicted ", e);
        }
    }

    class CacheInvalidateTask implements Runnable
    {

        private SecureUser secureUser;
        private String key;

        CacheInvalidateTask(SecureUser secureUser, String key)
        {
            this.secureUser = secureUser;
            this.key = key;
        }

        @Override
        public void run() {
            // Invalidate from cache
            CacheUtils.invalidateOnLogout(secureUser, key);
        }

    }

}
