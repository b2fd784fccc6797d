package com.sap.banking.common.cache.listener;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.sap.banking.common.cache.beans.CacheNotification;
import com.sap.banking.common.cache.beans.LocalCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A topic listener that subscribes itself when it is constructed.
 */
public class LocalCacheListener implements MessageListener<CacheNotification> {
    /**
	 * @category Logger
	 *  logger object
	 */
    protected static Logger logger = LoggerFactory.getLogger(LocalCache.class);
	/**
	 * @category data members
	 * itopic used to register this listener
	 */
    private static ITopic<CacheNotification> itopic = null;
    /**
	 * @category data members
	 * localcache reference
	 */
    public static LocalCache localCache = null;
    /**
	 * @category data members
	 * localcache this listener acts on
	 */
    private final LocalCache cache;
    /**
     * @category Constructor
     *  constructor for localcache listener
     */
    public LocalCacheListener(LocalCache localCache, ITopic<CacheNotification> topic) {
        super();
        // Both static fields hold the most recently given cache and topic. Each instance keeps its
        // own cache and acts only on that one.
        this.cache = localCache;
        LocalCacheListener.localCache = localCache;
        LocalCacheListener.itopic = topic;
        itopic.addMessageListener(this);
    }
    /**
	 * {@InheritDoc}
	 */
    @Override
    public void onMessage(Message<CacheNotification> cacheNotification) {
        LocalCache localCache = this.cache;
        CacheNotification notification = (CacheNotification)cacheNotification.getMessageObject();        
        if(notification != null) {     	          
        	localCache.debugNotification(notification);        	
            // command codes: 3 remove business, 4 delete users, 5 delete user data,
            // 6 delete business data, 7 clear all
            switch(notification.getCommand()){
            case 4: 
            	localCache.deleteUsers(notification.getUids(), notification.getBid());
                break;
            case 5: 
            	localCache.deleteUserData(notification.getBid(), notification.getUids(), notification.getKeys());
                break;
            case 3 : 
            	localCache.removeBusiness(notification.getBid());
                break;
            case 6 : 
            	localCache.deleteBusinessData(notification.getBid(), notification.getKeys());
                break;
            case 7 : 
            	localCache.clear();
                break;
            // Unknown command codes are dropped without a log line, unlike a null notification.
            default : 
                break;
            }
        } else {
            logger.warn("LocalCache.onMessage: Null notification received.");
        }
    }
}
