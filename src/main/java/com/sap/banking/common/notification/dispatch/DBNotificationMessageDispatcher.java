/*
 * Dispatcher whose sendMessage has an empty body: a message passed to it is not queued, published
 * or stored, and the call returns without throwing.
 */
package com.sap.banking.common.notification.dispatch;

import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageDispatcher;

import java.io.Serializable;

public class DBNotificationMessageDispatcher implements NotificationMessageDispatcher {
    
    public DBNotificationMessageDispatcher() { 
        
    }

    @Override
    public <V extends Serializable>  void sendMessage(NotificationMessage <V> notificationMessage) throws Exception {
        
    }
}
