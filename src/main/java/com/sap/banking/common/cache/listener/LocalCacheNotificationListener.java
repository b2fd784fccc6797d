/*
 * Applies local-cache notification commands to the LocalCache passed to the constructor.
 * OnInvalidate unwraps the message payload as a CacheNotification and returns with a warning when
 * the message or payload is null. Otherwise it switches on the command code to delete users,
 * delete user data, remove a business, delete business data or clear the cache, and logs a warning
 * for any other code. The remaining callbacks throw OperationNotSupportedException, and the
 * listener reports module LOCAL_CACHE_SYNCHRONIZATION and service type "CORE".
 */
package com.sap.banking.common.cache.listener;

import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.LocalCache;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;

import java.io.Serializable;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The notification listener for local cache notifications. 
 */
public class LocalCacheNotificationListener implements NotificationMessageListener {


    /** The logger. */
    protected static Logger logger = LoggerFactory
            .getLogger(LocalCacheNotificationListener.class);
    
    /** LocalCache to use for synchronization. */
    public LocalCache localCache = null;

    public LocalCacheNotificationListener(LocalCache localCache){
        // Every command case calls this cache. If it is null, any recognised command throws
        // NullPointerException inside OnInvalidate.
        this.localCache = localCache ;
    }
    
    
    //Overriding methods in NotificationMessageListener interface
    
    /**
     * {@InheritDoc}
     */
    @Override
    public <V extends Serializable> void OnInvalidate(NotificationMessage<V> notificationMessage)
            throws Exception {
        
        CacheNotification localCacheNotification = null;

        //Convert V type message Object to CacheService operation.
        if (notificationMessage == null) {          
            // A null message is logged and ignored instead of throwing.
            logger.warn("Empty notification message received. No operation will be performed.");
            return;
        }
        logger.info("Local cache notification received. NMUUId : " + notificationMessage.getUUId());
        // Casts without a check, so a payload of any other type throws ClassCastException to the
        // caller.
        localCacheNotification = (CacheNotification) notificationMessage.getNotificationMessage();
        
        if (localCacheNotification == null){
            logger.warn("Empty local cache notification received. No operation will be performed.");
            return;
        }
        logger.debug("local cache notification message received is : " + localCacheNotification.toString());

        // command codes: 3 remove business, 4 delete users, 5 delete user data,
        // 6 delete business data, 7 clear all
        switch(localCacheNotification.getCommand()){
        // Code 4 removes the given user ids within the business id.
        case 4: 
        	logger.debug("localCache.deleteUsers is being called.");
        	localCache.deleteUsers(localCacheNotification.getUids(), localCacheNotification.getBid());
            break;
        // Code 5 is narrower: it removes only the listed keys for those users in that business.
        case 5: 
	        logger.debug("localCache.deleteUserData is being called.");
        	localCache.deleteUserData(localCacheNotification.getBid(), localCacheNotification.getUids(), localCacheNotification.getKeys());
            break;
        // Code 3 needs only the business id and ignores uids and keys.
        case 3 : 
	        logger.debug("localCache.removeBusiness is being called.");
        	localCache.removeBusiness(localCacheNotification.getBid());
            break;
        // Code 6 removes the listed keys at business level, without a user list.
        case 6 : 
	        logger.debug("localCache.deleteBusinessData is being called.");
        	localCache.deleteBusinessData(localCacheNotification.getBid(), localCacheNotification.getKeys());
            break;
        // Code 7 ignores every other field and empties the whole local cache.
        case 7 : 
	        logger.debug("localCache.clear is being called.");
        	localCache.clear();
            break;
        // An unknown code, such as 1 or 8, leaves the cache unchanged and only logs a warning.
        // Unlike the distributed listener, no execute-operation check is made before switching.
        default:
            logger.warn("Invalid command encountered. No processing was done.");
            break;
        }

       }
    
    /**
     * {@InheritDoc}
     */    
    @Override
    public <V extends Serializable> void OnLoad(NotificationMessage<V> notificationMessage)
            throws Exception {
        // Throws instead of ignoring the message, so a caller that routes load messages here gets
        // an error back.
        throw new OperationNotSupportedException("OnLoad operation is currently not supported " +
                                                 "by local cache notification module.");
    }

    /**
     * {@InheritDoc}
     */   
    @Override
    public <V extends Serializable> void OnRefresh(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnRefresh operation is currently not supported "
                                                 + "by local cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public <V extends Serializable> void OnPrefetch(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnPrefetch operation is currently not supported "
                                                 + "by local cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public <V extends Serializable> void OnExecute(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnExecute operation is currently not supported "
                                                 + "by local cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public NotificationModuleType getNotificationModuleType() {
        // Reports the local synchronization module, as opposed to the distributed one.
        return NotificationModuleType.LOCAL_CACHE_SYNCHRONIZATION;
    }

    /**
     * {@InheritDoc}
     */    
	@Override
	public String getServiceType() {		
		// Reports the same "CORE" service type as the distributed listener.
		return "CORE";
	}


}
