/*
 * Keeps both the caller's message and the underlying exception as its cause; there is no
 * message-only form.
 */
package com.sap.banking.common.cache.exceptions;

/**
 * Checked exception raised when a query on a distributed cache map fails.
 */
public class DistributedQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributedQueryException(String message, Exception cause) {
        super(message, cause);
    }
}
