package com.sap.banking.common.notification.helpers;

import com.hazelcast.core.IdGenerator;

/**
 * Class definition for Notification Message Id Generator which creates unique ids.
 */
public class NotificationMessageIdGenerator {
	
	/**
	 * Creates a new notification message id from the Hazelcast id generator.
	 * @return newId 
	 */
	public static long newNotificationId() {
		IdGenerator idGenerator = null;
		// Every caller uses the same cluster-wide generator name, so ids are unique across all
		// nodes.
		idGenerator = HazelcastHelper.getIdGenerator("DNFGenerator");
		// Hazelcast only applies init to a generator that has not been initialized yet. Calling it
		// on every request therefore never resets the sequence.
		idGenerator.init(0);
		return idGenerator.newId();
	}
}
