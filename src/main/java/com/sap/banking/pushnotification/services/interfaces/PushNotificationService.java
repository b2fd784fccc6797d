package com.sap.banking.pushnotification.services.interfaces;

import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

/**
 * Service that sends a message as a push notification through the configured adapter.
 */
public interface PushNotificationService {

    String sendMessage(Message message) throws ProfileException;

    /**
     * How many times a caller tries a message that fails (the selected adapter's count; 1 without one).
     */
    int getRetryCount();

    int getMaxRetries();
}
