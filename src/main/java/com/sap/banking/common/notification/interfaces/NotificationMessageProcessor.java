/*
 * Defines the worker contract, with stopping as its only operation.
 */
package com.sap.banking.common.notification.interfaces;

/**
 * Worker that takes notification messages of one type off a queue until it is shut down.
 */
public interface NotificationMessageProcessor {

    /**
     * Ends the worker's queue loop.
     */
    void shutdown();
}
