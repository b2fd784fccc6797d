/*
 * Wraps failures of a cache; the two-argument form prefixes the cause's text with the method name
 * and keeps the cause.
 */
package com.sap.banking.common.cache.exceptions;

/**
 * Checked exception raised by a single cache ({@code ICache}) when an operation on it fails.
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(Exception cause) {
        super(cause);
    }

    /**
     * @param cause the failure
     * @param where the method in which it occurred
     */
    public CacheException(Exception cause, String where) {
        // Example: where "get" and cause new IOException("timeout") give the message "get:
        // java.io.IOException: timeout".
        super(where + ": " + cause, cause);
    }
}
