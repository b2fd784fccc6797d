/*
 * Publishes a message on the Hazelcast topic named after its message type, so every listener
 * registered on that topic receives it; the overload taking a list has an empty body.
 */
package com.sap.banking.common.notification.dispatch;

import com.hazelcast.core.ITopic;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.helpers.HazelcastHelper;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastNotificationMessageDispatcher implements NotificationMessageDispatcher {
    
    private Logger log = LoggerFactory.getLogger( HazelcastNotificationMessageDispatcher.class );
    
    public HazelcastNotificationMessageDispatcher () { 
    }

    /**
     * Not an interface override, and its body is empty, so calling it sends nothing.
     */
    public <V extends Serializable>  void sendMessage ( List <? extends NotificationMessage <V>> notificationMessage , NotificationMessageType cacheNotificationMessageType  ) {

    }
    
    @Override
    public <V extends Serializable>  void sendMessage ( NotificationMessage <V> notificationMessage  ) {
        ITopic <NotificationMessage <V>> topic = null;
        
        // The topic name is the enum constant's name, e.g. a DISTRIBUTED_CACHE message goes to
        // topic "DISTRIBUTED_CACHE"; a null message type throws NullPointerException here.
        topic = HazelcastHelper.getTopic ( notificationMessage.getNotificationMessageType().name() );
        topic.publish ( notificationMessage );
        
        log.debug ( "NM : " + notificationMessage.toString() + " sent successfully" );
    }
}
