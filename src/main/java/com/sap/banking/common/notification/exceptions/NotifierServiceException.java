/*
 * Wraps notifier failures either as plain text or as a chained cause.
 */
package com.sap.banking.common.notification.exceptions;

/**
 * Failure of the notifier service: not ready, terminated, store full or a failed operation.
 */
public class NotifierServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used when there is no underlying exception to chain.
     */
    public NotifierServiceException(String message) {
        super(message);
    }

    /**
     * The message text comes from the cause.
     */
    public NotifierServiceException(Throwable cause) {
        super(cause);
    }
}
