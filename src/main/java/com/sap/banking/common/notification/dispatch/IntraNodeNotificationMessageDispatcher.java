/*
 * Delivers a message to the current node only, by enqueuing it on the inbound queue that
 * NotificationMessageStore keeps for the message's own type; nothing is sent through Hazelcast.
 */
package com.sap.banking.common.notification.dispatch;

import com.sap.banking.common.notification.core.NotificationMessageStore;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntraNodeNotificationMessageDispatcher implements NotificationMessageDispatcher {

    private Logger log = LoggerFactory.getLogger( IntraNodeNotificationMessageDispatcher.class );

    public IntraNodeNotificationMessageDispatcher() { 

    }

    @Override
    public <V extends Serializable>  void sendMessage ( NotificationMessage <V> notificationMessage ) throws Exception {
        // An exception from looking up the queue or from enqueuing reaches the caller, and the
        // debug line below is then skipped.
        NotificationMessageStore.getNotificationMessageQueue ( notificationMessage.getNotificationMessageType() )
                                .enqueueInboundMessage ( notificationMessage );

        log.debug ( "NM : " + notificationMessage.toString() + " submitted to the current node successfully" );
    }
}
