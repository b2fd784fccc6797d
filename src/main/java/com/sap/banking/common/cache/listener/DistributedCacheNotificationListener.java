/*
 * Forwards distributed-cache invalidate notifications to the cache service that Spring injects.
 * OnInvalidate unwraps the message payload as a CacheNotification. It returns with a warning when
 * the message, the payload or the execute operation is missing, and otherwise passes the
 * notification to synchronize. Load, refresh, prefetch and execute callbacks always throw
 * OperationNotSupportedException. The module type and service type the listener reports are
 * DISTRIBUTED_CACHE_SYNCHRONIZATION and "CORE".
 */
package com.sap.banking.common.cache.listener;

import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageListener;

import java.io.Serializable;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The notification listener for distributed cache notifications. 
 */
public class DistributedCacheNotificationListener implements NotificationMessageListener {


    /** The logger. */
    protected static Logger logger = LoggerFactory
            .getLogger(DistributedCacheNotificationListener.class);
    
    /** CacheService to use for synchronization. */
    @Autowired 
    private ICacheService cacheService = null;

    //Overriding methods in NotificationMessageListener interface
    
    /**
     * {@InheritDoc}
     */
    @Override
    public <V extends Serializable> void OnInvalidate(NotificationMessage<V> notificationMessage)
            throws Exception {
        
        CacheNotification distCacheNotification = null;

        //Convert V type message Object to CacheService operation.
        if (notificationMessage == null) {          
            // A null message is logged and ignored instead of throwing.
            logger.warn("Empty notification message received. No operation will be performed.");
            return;
        }
        logger.info("Distributed cache notification for MCE received. NMUUId : " + notificationMessage.getUUId());
        // The payload must be a CacheNotification; any other type throws ClassCastException to the
        // caller.
        distCacheNotification = (CacheNotification) notificationMessage.getNotificationMessage();
        
        if (distCacheNotification == null){
            logger.warn("Empty distributed cache notification received. No operation will be performed.");
            return;
        }
        logger.debug("distributed cache notification received : " + distCacheNotification.toString());

        // synchronize is only called when an operation is present, so a notification without one
        // changes nothing.
        if (distCacheNotification.getExecuteOperation() == null){
            logger.warn("Empty distributed cache execute operation received. No operation will be performed.");
            return;
        }
        logger.debug("CacheService.synchronize() will be called for msg NMUUId : " +
                     notificationMessage.getUUId() + " Msg : " + distCacheNotification.toString());
        
        // Exceptions from synchronize are not caught and reach the notification caller through the
        // declared throws clause.
        cacheService.synchronize(distCacheNotification);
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
                                                 "by distributed cache notification module.");
    }

    /**
     * {@InheritDoc}
     */   
    @Override
    public <V extends Serializable> void OnRefresh(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnRefresh operation is currently not supported "
                                                 + "by distributed cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public <V extends Serializable> void OnPrefetch(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnPrefetch operation is currently not supported "
                                                 + "by distributed cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public <V extends Serializable> void OnExecute(NotificationMessage<V> notificationMessage)
            throws Exception {
        throw new OperationNotSupportedException("OnExecute operation is currently not supported "
                                                 + "by distributed cache notification module.");
    }

    /**
     * {@InheritDoc}
     */    
    @Override
    public NotificationModuleType getNotificationModuleType() {
        // Reports the distributed synchronization module, as opposed to the local one.
        return NotificationModuleType.DISTRIBUTED_CACHE_SYNCHRONIZATION;
    }

    /**
     * {@InheritDoc}
     */
	@Override
	public String getServiceType() {		
		// Reports "CORE" as the service type.
		return "CORE";
	}

}
