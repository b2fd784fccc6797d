/*
 * Dispatches a message on the local node by putting it on the inbound queue that
 * NotificationMessageStore keeps for the DISTRIBUTED_CACHE type, then logs it at debug level.
 */
package com.sap.banking.common.notification.dispatch;

import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.core.NotificationMessageStore;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedCacheNotificationMessageDispatcher implements NotificationMessageDispatcher {
    
    private Logger log = LoggerFactory.getLogger( DistributedCacheNotificationMessageDispatcher.class );
    
    public DistributedCacheNotificationMessageDispatcher() { 
        
    }

    @Override
    public <V extends Serializable>  void sendMessage ( NotificationMessage <V> notificationMessage ) throws Exception {
        // The queue is always the DISTRIBUTED_CACHE one, whatever type the message carries, unlike
        // the intra-node dispatcher, which keys on the message's own type; an exception from the
        // store reaches the caller and skips the debug log.
        NotificationMessageStore.getNotificationMessageQueue ( NotificationMessageType.DISTRIBUTED_CACHE )
                                .enqueueInboundMessage ( notificationMessage );
        
        log.debug ( "NM : " + notificationMessage.toString() + " sent successfully" );
    }
}
