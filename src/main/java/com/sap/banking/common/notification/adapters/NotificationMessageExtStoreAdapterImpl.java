/*
 * Persists a notification message through the injected notification message adapter, unless the
 * cluster service reports MCE mode, in which case the call returns without storing anything.
 * Failures are logged and rethrown to the caller unchanged.
 */
package com.sap.banking.common.notification.adapters;

import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.exception.NotificationMessageException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageExtStoreAdapter;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NotificationMessageExtStoreAdapterImpl implements NotificationMessageExtStoreAdapter {

    private Logger log = LoggerFactory.getLogger(NotificationMessageExtStoreAdapterImpl.class);
    
    @Autowired
    NotificationMessageAdapter notificationMessageAdapter ;
    
    @Autowired
    private ClusterService clusterService;

    @Override
    public <V extends Serializable> void persistMessage(
                    NotificationMessage<V> notificationMessage) throws Exception {

        log.debug("Persist request received for notification message " + notificationMessage.getUUId());
        // In MCE mode the message is left unstored here; the log attributes its storage to the
        // inter-cluster dispatcher.
        if(clusterService.isMCEMode()) {
            log.debug("This message has been already persisted by InterClusterDispatcher. No action will be performed. " + notificationMessage.getUUId());
            return;
        }
        log.debug("NM : " + notificationMessage.toString() + " is about to be persisted using NotificationMessageExtStoreAdapterImpl");

        try {
            notificationMessageAdapter.addNotificationMessage(notificationMessage);
            log.debug("NM : " + notificationMessage.toString() + " persisted via NotificationMessageExtStoreAdapterImpl successfully");
        } catch (NotificationMessageException nme) {
            // getWhy supplies the adapter's reason text; the same exception is rethrown so callers
            // still see its type.
            log.error("Error occurred while persisting notification message to persistent store. " + nme.getWhy() + " " +nme.toString());
            throw nme;
        } catch (Throwable t) {
            log.error("Error occurred while persisting notification message to persistent store. " + t.toString());
            t.printStackTrace();
            throw t;
        }

    }

}
