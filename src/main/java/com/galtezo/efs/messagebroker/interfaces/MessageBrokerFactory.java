/*
 * Declares one call that yields a broker instance or fails with MessageBrokerException.
 */
package com.galtezo.efs.messagebroker.interfaces;

import com.galtezo.efs.messagebroker.exception.MessageBrokerException;
import com.galtezo.msgbroker.interfaces.IMBInstance;

/**
 * Factory supplying a message broker instance.
 */
public interface MessageBrokerFactory {

    IMBInstance getIMBInstance() throws MessageBrokerException;
}
