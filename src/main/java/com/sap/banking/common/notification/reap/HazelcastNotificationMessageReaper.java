package com.sap.banking.common.notification.reap;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.core.NotificationMessageStore;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageReaper;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hazelcast Notification Message Reaper interface implementation. This class is responsible for implementing all 
 * reaping logic related to incoming Notification Messages from distributed nodes in a cluster.
 */
@Deprecated
public class HazelcastNotificationMessageReaper implements NotificationMessageReaper, 
MessageListener<NotificationMessage<? extends Serializable>> {

	private Logger log = LoggerFactory.getLogger(HazelcastNotificationMessageReaper.class);
	
	/**
	 * Enqueues entitlement and distributed cache messages into their inbound message queues.
	 */
	@Override
	public void reapMessage(
			NotificationMessage<? extends Serializable> notificationMessage) {

		boolean enqueueResult = false;
		
		try {
			// A null message is logged and dropped; no exception leaves this method.
			if ( notificationMessage == null ) {
				throw new Exception("Notification message cannot be null.");
			}
			log.debug("NM Received: " + notificationMessage.toString());
			// Only these two types are enqueued. Any other type leaves enqueueResult false and
			// ends in the capacity error below.
			if ( NotificationMessageType.ENTITLEMENT_CACHE == notificationMessage.getNotificationMessageType() ) {
				enqueueResult = NotificationMessageStore.getNotificationMessageQueue(
						NotificationMessageType.ENTITLEMENT_CACHE).enqueueInboundMessage(notificationMessage);
			} else if ( NotificationMessageType.DISTRIBUTED_CACHE == notificationMessage.getNotificationMessageType() ) {
				enqueueResult = NotificationMessageStore.getNotificationMessageQueue(
						NotificationMessageType.DISTRIBUTED_CACHE).enqueueInboundMessage(notificationMessage);
			}
			
			//Check for queue capacity.
			if ( enqueueResult == false ) {
				// A false result means the message was not accepted. It is logged and dropped
				// here, not retried.
				throw new Exception("Notification Message Store is full. Please adjust the parameters appropriately.");
			}
		} catch( InterruptedException ie ) {
			log.error("Interrupted Exception raised while enqueuing to notification message queue");
			log.error(ie.getMessage(), ie);
		} catch( Exception e ) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Shutdown method for NotificationMessageReaper.
	 */
	public void shutdown() {
		//Nothing to do here.
	}

	/**
	 * Implemented for Hazelcast Message Listener.
	 */
	public void onMessage(
			Message<NotificationMessage<? extends Serializable>> message) {
		// reapMessage catches everything, so the Hazelcast listener never receives an exception
		// from here.
		reapMessage(message.getMessageObject());
	}
}
