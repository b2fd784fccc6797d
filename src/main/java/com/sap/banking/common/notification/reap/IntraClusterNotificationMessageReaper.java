package com.sap.banking.common.notification.reap;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.sap.banking.common.notification.core.NotificationMessageStore;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageReaper;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification Message Reaper implementation for reaping messages out of a hazelcast topic.
 */
public class IntraClusterNotificationMessageReaper implements NotificationMessageReaper, 
MessageListener<NotificationMessage<? extends Serializable>> {

	private Logger log = LoggerFactory.getLogger(IntraClusterNotificationMessageReaper.class);
	
	/**
	 * First enqueue all relevant messages into a well known queue and then reap
	 * it in a configurable manner.
	 */
	@Override
	public void reapMessage(
			NotificationMessage<? extends Serializable> notificationMessage) {

		boolean enqueueResult = false;
		
		try {
			// A null message is logged and dropped; no exception leaves this method.
			if ( notificationMessage == null ) {
				throw new Exception("IntraClusterNotificationMessageReaper.reap() : Notification message cannot be null.");
			}
			// Unlike the deprecated reaper, any message type is routed to the queue for its own
			// type.
			log.debug("IntraClusterNotificationMessageReaper.reap() : Notification Message received: " + notificationMessage.toString());
			
			//Enqueue the notification message.
			enqueueResult = NotificationMessageStore.getNotificationMessageQueue(
					notificationMessage.getNotificationMessageType()).enqueueInboundMessage(notificationMessage);
			
			//Check for queue capacity.
			if ( enqueueResult == false ) {
				// A false result means the queue for this type did not accept the message. It is
				// only logged, and the message is lost.
				throw new Exception("The inbound notification message store for message type " + 
						notificationMessage.getNotificationMessageType().toString() + " is full. "
								+ "Please adjust the notification message store parameters appropriately.");
			}
		} catch( InterruptedException ie ) {
			log.error("Interrupted Exception raised while enqueuing to notification message queue");
			log.error(ie.getMessage(), ie);
		} catch( Exception e ) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Shutdown method for NotificationMessageReaper.
	 */
	public void shutdown() {
		//Empty code.
	}
	
	/**
	 * Wrapper method for reaping a message.
	 */
	public void onMessage(
			Message<NotificationMessage<? extends Serializable>> message) {
		// reapMessage catches everything, so the Hazelcast listener never receives an exception
		// from here.
		reapMessage(message.getMessageObject());
	}
}
