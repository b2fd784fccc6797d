/*
 * Sends a Message as a push notification and returns a string result. Beside sending, it exposes a
 * current retry count and a maximum retry count.
 */
package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

/**
 * Adapter that delivers a message as a push notification.
 */
public interface PushNotificationAdapter {

    /**
     * Failures surface as ProfileException.
     */
    String sendMessage(Message message) throws ProfileException;

    int getRetryCount();

    int getMaxRetries();
}
