/*
 * Runs a loop that takes inbound notification messages of one message type from the
 * NotificationMessageStore queue. It wraps each message in a NotificationMessageReceiver and
 * submits it to the RECEIVE executor of the message's processing group. The object starts in the
 * running state; run must be started on a thread. shutdown, called from any thread or from run
 * itself, clears the flag and interrupts the recorded worker thread to end the loop. Failures for
 * a single message are logged and the loop continues; only an interrupt stops it.
 */
package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageProcessor;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundNotificationMessageProcessor implements Runnable,
		NotificationMessageProcessor {

	private AtomicBoolean isRunning = new AtomicBoolean();
	private NotificationMessageType notificationMessageType;
	private volatile Thread workerThread;
	private Logger log = LoggerFactory.getLogger(InboundNotificationMessageProcessor.class);

	public InboundNotificationMessageProcessor(NotificationMessageType notificationMessageType) {
		this.notificationMessageType = notificationMessageType;
		isRunning.set(true);
	}

	@Override
	public void run() {
		// Recorded so shutdown can interrupt this thread; if shutdown ran before this point, the
		// flag is already false and the loop exits at once.
		workerThread = Thread.currentThread();
		while (isRunning.get()) {
			try {
				NotificationMessage<? extends Serializable> notificationMessage = null;
				notificationMessage = NotificationMessageStore
						.getNotificationMessageQueue(notificationMessageType)
						.dequeueInboundMessage();
				processNotificationMessage(notificationMessage);
			} catch (InterruptedException ie) {
				// When shutdown has already cleared the flag, the interrupt is expected and is not
				// logged.
				if(isRunning.get()) {
					log.info("The interrupted exception given below might be raised because of bundle shut down. Check prior logs.");
					log.info(ie.getMessage(),ie);
				}
				shutdown();
			} catch (Exception e) {
				log.info("The exception given below occured in InboundNotificationMessageProcessor. Assuming the condition is recoverable, this exception will not be propogated.");
				log.error(e.getMessage(), e);
			} 
		}

	}

	public void processNotificationMessage(
			NotificationMessage<? extends Serializable> notificationMessage) throws InterruptedException {
		ExecutorService executor = null;
		String processingGroupName = "default";
		NotificationMessageReceiver notificationMessageReceiver = null;
		// A null or blank group name falls back to the executor group "default".
		if ((notificationMessage.getProcessingGroupName() != null)
				&& (notificationMessage.getProcessingGroupName().trim().length() > 0)) {
			processingGroupName = notificationMessage.getProcessingGroupName();
		}

		try{
			executor = NotificationExecutors.getExecutor(processingGroupName,
					NotificationExecutors.WorkerThreadOperationType.RECEIVE);
			// A missing or shut-down executor means the message is dropped after logging; it is
			// not put back on the queue.
			if(executor == null) {
				log.error("Cannot find executor for notification message: " + notificationMessage.getNotificationMessageId()
						+ " of type: " + notificationMessage.getNotificationMessageType()
						+ "with processing group: " + processingGroupName + ". NM UUId is " + notificationMessage.getUUId());
				return;
			}
			if(executor.isShutdown()) {
				log.info("Executor associated with notification message: " + notificationMessage.getNotificationMessageId()
						+ " of type: " + notificationMessage.getNotificationMessageType()
						+ "with processing group : " + processingGroupName + " has been shutdown. This could happen if NotifierService (bundle) is being shutdown");
				return;
			}
			notificationMessageReceiver = new NotificationMessageReceiver(
					notificationMessage);
			// Submission only queues the receiver; the message is handled later on an executor
			// thread, so this loop does not wait for it.
			executor.submit(notificationMessageReceiver);
		} catch (InterruptedException ie){
			log.error("InterrupedException occured while processing NM: " + notificationMessage.getNotificationMessageId()
					+ " of type: " + notificationMessage.getNotificationMessageType()
					+ "with processing group : " + processingGroupName,ie);
			// Rethrown so the interrupt handler in run stops the loop.
			throw ie;
		} catch(Exception e) {
			// Other failures, such as the executor rejecting the task, are logged and that message
			// is not retried.
			log.info("Execution failed for processing group: " + processingGroupName + ". Assuming the condition is recoverable, this exception will not be propogated.");
			log.error(e.getMessage(),e);
		}
	}

	@Override
	public void shutdown() {
		isRunning.set(false);//set the boolean value to false which indicates not to poll message from inbound container
		// This interrupts the worker thread. Called from run(), it restores the interrupt status
		// that was cleared when the InterruptedException was caught.
		Thread worker = workerThread;
		if (worker != null) {
			worker.interrupt();
		}
	}

}
