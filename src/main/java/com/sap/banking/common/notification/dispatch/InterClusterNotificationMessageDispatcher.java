/*
 * Dispatches a message to other clusters by handing it to the autowired
 * NotificationMessageAdapter, which the error logs describe as persisting to a store. On a node
 * that CommonConfigService reports as read-only, the message is not added, yet the success line is
 * still logged. Failures are logged and rethrown unchanged to the caller.
 */
package com.sap.banking.common.notification.dispatch;

import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.exception.NotificationMessageException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;
import com.sap.banking.configuration.services.CommonConfigService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class InterClusterNotificationMessageDispatcher implements NotificationMessageDispatcher {
    
    private Logger log = LoggerFactory.getLogger ( InterClusterNotificationMessageDispatcher.class );
    
    /**
     * Package-private fields filled by Spring autowiring; an instance made with the public
     * constructor outside Spring leaves them null, and sendMessage would then fail with
     * NullPointerException.
     */
    @Autowired
    NotificationMessageAdapter notificationMessageAdapter;
    
    @Autowired
    CommonConfigService commonConfigService;

    public InterClusterNotificationMessageDispatcher () { 
    }

    @Override
    public <V extends Serializable>  void sendMessage ( NotificationMessage <V> notificationMessage ) throws Exception {
        log.debug ( "NM : " + notificationMessage.toString() + " is about to be dispatched using InterClusterNotificationMessageDispatcher" );
        try {
            if ( !( commonConfigService.isReadOnlyNode() ) ) {
                notificationMessageAdapter.addNotificationMessage ( notificationMessage );
            }
            log.debug ( "NM : " + notificationMessage.toString() + " sent via IntraClusterNotificationMessageDispatcher successfully" );
        }
        catch ( NotificationMessageException nme ) {
            log.error ( "Error occured while persisting notification message to persistent store. " + nme.getWhy() + " " + nme.toString () );
            throw nme ;
        }
        catch ( Throwable t ) {
            log.error ( "Error occured while persisting notification message to persistent store. " + t.toString() );
            t.printStackTrace();
            throw t ;
        }
    }
}
