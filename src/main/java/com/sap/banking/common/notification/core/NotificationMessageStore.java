/*
 * Keeps one NotificationMessageQueue per active message type in a static map, and each of those
 * holds a bounded inbound and a bounded outbound blocking queue of the same capacity. initialize
 * must run first: it fills the map, and later calls only read it. submitNotificationMessage is the
 * producer side for outbound messages and waits up to 30 seconds for room, while the dequeue
 * methods block until a message arrives.
 */
package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one inbound and one outbound notification message queue per active notification message type.
 */
public class NotificationMessageStore {

	/**
	 * Written only by initialize; it stays null until then, and getNotificationMessageQueue
	 * reports that as an exception.
	 */
	private static ConcurrentHashMap<NotificationMessageType, NotificationMessageQueue> notificationMessageQueues;
	private static final Logger log = LoggerFactory.getLogger(NotificationMessageStore.class);

	/**
	 * Creates the map once and adds a queue only for types that have none, so a repeated call
	 * keeps the queued messages and existing capacities.
	 */
	public static void initialize() {

		NotificationMessageQueue notificationMessageQueue = null;
		int capacity = Integer.MIN_VALUE;

		if (notificationMessageQueues == null) {
			notificationMessageQueues = new ConcurrentHashMap<NotificationMessageType, NotificationMessageQueue>(7);
		}

		for (NotificationMessageType messageType : NotificationMessageType.activeValues()) {

			notificationMessageQueue = notificationMessageQueues.get(messageType);

			if (notificationMessageQueue == null) {
				capacity = getNotificationMessageQueueCapacity(messageType);

				notificationMessageQueue = new NotificationMessageQueue(capacity);
				notificationMessageQueues.put(messageType, notificationMessageQueue);
			}
		}
	}

	/**
	 * Capacity per queue is 10000 for DISTRIBUTED_CACHE, 6000 for ENTITLEMENT_CACHE and 50000 for
	 * any other type. Both directions use it, so a DISTRIBUTED_CACHE type can hold 20000 messages
	 * in total.
	 */
	private static int getNotificationMessageQueueCapacity(NotificationMessageType notificationMessageType) {
		int capacity = Integer.MIN_VALUE;

		switch (notificationMessageType) {
			case DISTRIBUTED_CACHE:
				capacity = 10000;
				break;

			case ENTITLEMENT_CACHE:
				capacity = 6000;
				break;

			default:
				capacity = 50000;
				break;
		}

		return capacity;
	}

	public static NotificationMessageQueue getNotificationMessageQueue(NotificationMessageType notificationMessageType) throws Exception {

		if (notificationMessageQueues == null) {
			throw new Exception("NotificationMessageStore is not yet initialized.");
		}

		// Returns null for a type that was not active when initialize ran.
		return notificationMessageQueues.get(notificationMessageType);
	}

	/**
	 * Returns false when the outbound queue stays full for 30 seconds or the wait is interrupted;
	 * an unknown type or an uninitialized store is logged and rethrown. Example: with 10000
	 * DISTRIBUTED_CACHE messages waiting, the caller blocks up to 30 seconds and gets false unless
	 * a processor takes one first.
	 */
	public static <V extends Serializable> boolean submitNotificationMessage(NotificationMessage<V> notificationMessage) throws Exception {

		boolean enqueueResult = false;
		NotificationMessageQueue notificationMessageQueue = null;

		try {

			notificationMessageQueue = getNotificationMessageQueue(notificationMessage.getNotificationMessageType());

			if (notificationMessageQueue == null) {
				throw new Exception("The message type " + notificationMessage.getNotificationMessageType() + " is not supported");
			}

			enqueueResult = notificationMessageQueue.enqueueOutboundMessage(notificationMessage);

		} catch (InterruptedException ie) {

			log.error("Interrupted while waiting for the notification message queue to free up. A strong indicator to increase the queue size.");
			log.error(ie.getMessage(), ie);

			// The interrupt is not rethrown; the caller sees only false.
			enqueueResult = false;

		} catch (Exception e) {

			log.error(e.getMessage(), e);
			enqueueResult = false;
			throw e;
		}

		return enqueueResult;
	}

	public static class NotificationMessageQueue {

		private LinkedBlockingQueue<NotificationMessage<? extends Serializable>> inboundMessageQueue;
		private LinkedBlockingQueue<NotificationMessage<? extends Serializable>> outboundMessageQueue;
		private int queueCapacity;

		public NotificationMessageQueue(int capacity) {
			this.queueCapacity = capacity;

			this.inboundMessageQueue = new LinkedBlockingQueue<NotificationMessage<? extends Serializable>>(queueCapacity);
			this.outboundMessageQueue = new LinkedBlockingQueue<NotificationMessage<? extends Serializable>>(queueCapacity);
		}

		public boolean enqueueOutboundMessage(NotificationMessage<? extends Serializable> notificationMessage) throws InterruptedException {
			// Allow 30 seconds of grace time to wait for the outbound notification message processor to free up the queue.
			return this.outboundMessageQueue.offer(notificationMessage, 30, TimeUnit.SECONDS);
		}

		/**
		 * Blocks with no time limit until a message arrives; an interrupt while waiting surfaces
		 * as InterruptedException.
		 */
		public NotificationMessage<? extends Serializable> dequeueOutboundMessage() throws InterruptedException {
			return this.outboundMessageQueue.take();
		}

		public boolean enqueueInboundMessage(NotificationMessage<? extends Serializable> notificationMessage) throws InterruptedException {
			// Allow 30 seconds of grace time to wait for the inbound notification message processor to free up the queue.
			return this.inboundMessageQueue.offer(notificationMessage, 30, TimeUnit.SECONDS);
		}

		public NotificationMessage<? extends Serializable> dequeueInboundMessage() throws InterruptedException {
			return this.inboundMessageQueue.take();
		}

		/**
		 * Always throws; batch retrieval is not implemented for either queue.
		 */
		public void getNextOutboundMessageBundle() {
			throw new UnsupportedOperationException("Batch processing is currently not supported.");
		}

		public void getAllNotificationMessages() {
			throw new UnsupportedOperationException("Batch processing is currently not supported.");
		}

		/**
		 * The sizes are snapshots that other threads can change at once by enqueuing or dequeuing.
		 */
		public int inboundQueueSize(){
			return this.inboundMessageQueue.size();
		}
		public int outboundQueueSize(){
			return this.outboundMessageQueue.size();
		}
	}
}
