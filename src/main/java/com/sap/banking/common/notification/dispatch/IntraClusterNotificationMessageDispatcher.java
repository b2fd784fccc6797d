/*
 * Sends a message to the nodes of the current cluster by publishing it on the Hazelcast topic
 * named by its message type. The factory picks this bean for the single-node, rest-of-nodes and
 * all-nodes scopes within the cluster. The overload taking a list has an empty body.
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

public class IntraClusterNotificationMessageDispatcher implements NotificationMessageDispatcher {
    
    private Logger log = LoggerFactory.getLogger ( IntraClusterNotificationMessageDispatcher.class );
    
    public IntraClusterNotificationMessageDispatcher () { 
    }

    public <V extends Serializable>  void sendMessage ( List <? extends NotificationMessage <V>> notificationMessage , NotificationMessageType cacheNotificationMessageType  ) {

    }
    
    @Override
    public <V extends Serializable>  void sendMessage ( NotificationMessage <V> notificationMessage  ) {
        ITopic <NotificationMessage <V>> topic = null;
        
        // The topic name is the type's enum name, so receivers must listen on a topic with that
        // exact name; a null message type throws NullPointerException here.
        topic = HazelcastHelper.getTopic ( notificationMessage.getNotificationMessageType().name() );
        topic.publish ( notificationMessage );
        
        log.debug ( "NM : " + notificationMessage.toString() + " sent via IntraClusterNotificationMessageDispatcher successfully" );
    }
}
