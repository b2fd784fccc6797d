package com.sap.banking.common.notification.reap;

import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageReaper;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB Based Notification Message Reaper interface implementation. This class is responsible for implementing all 
 * reaping logic related to incoming Notification Messages from distributed nodes in a cluster.
 */
@Deprecated
public class DatabaseNotificationMessageReaper implements NotificationMessageReaper, Runnable {

	private AtomicBoolean isRunning = new AtomicBoolean();
	private Logger log = LoggerFactory.getLogger(DatabaseNotificationMessageReaper.class);
	
	/**
	 * The flag starts true so that run loops as soon as it is started.
	 */
	public DatabaseNotificationMessageReaper() {
		isRunning.set(true);
	}

	/**
	 * Runnable implementation. Sleeps in a loop until shut down or interrupted.
	 */
	public void run() {
			
		// The loop only ends once shutdown clears the flag, checked about every 30 ms.
		while ( isRunning.get() ) {
			try {
				//Check for interruption
				if ( Thread.currentThread().isInterrupted() ) {
					// Turning the interrupt status into an exception sends it to the same shutdown
					// path as an interrupt during sleep.
					throw new InterruptedException("DatabaseNotificationMessageReaper has been interrupted.");
				}

				//Sleep for a while
				Thread.sleep(30L);
			} catch( InterruptedException ie ) {
				// Thread.sleep clears the interrupt status when it throws, and shutdown sets it
				// again on this thread.
				log.info("The interrupted exception given below might be raised because of bundle shut down. Check prior logs.");
				log.info(ie.getMessage(), ie);
				
				//Shutdown completely because interrupt signal has been received.
				shutdown();
			} catch( Exception e ) {
				// Any other exception is logged and the loop keeps running.
				log.info("The exception given below occured in DatabaseNotificationMessageReaper. " +
						"Assuming the condition is recoverable, this exception will not be propogated.");
				
				log.error(e.getMessage(), e);
			}
		}
	}

	public void reapMessage(
			NotificationMessage<? extends Serializable> notificationMessage) {
	
		try {
			if ( (NotificationMessageType.ENTITLEMENT_CACHE == notificationMessage.getNotificationMessageType()) ||
					(NotificationMessageType.DISTRIBUTED_CACHE == notificationMessage.getNotificationMessageType()) ) {
			}
		} catch( Exception e ) {
			throw e;
		}
	}

	/**
	 * Shutdown method for NotificationMessageReaper.
	 */
	public void shutdown() {
		
		//Set is running flag to false
		isRunning.set(false);
		
		//Shutting down. Interrupting the thread
		Thread.currentThread().interrupt();
	}

}
