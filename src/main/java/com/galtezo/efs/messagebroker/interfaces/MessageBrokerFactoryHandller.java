package com.galtezo.efs.messagebroker.interfaces;

/**
 * Holds the message broker factories by name.
 */
public interface MessageBrokerFactoryHandller {
}
