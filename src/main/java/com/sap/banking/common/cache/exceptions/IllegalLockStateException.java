/*
 * Lock-state failure that carries only text, with no cause.
 */
package com.sap.banking.common.cache.exceptions;

/**
 * Checked exception raised by {@code CacheLock} when a thread requests or releases a lock in a
 * state that does not allow it.
 */
public class IllegalLockStateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param where the method in which the illegal state was found
     * @param message what was wrong
     */
    public IllegalLockStateException(String where, String message) {
        // Example: where "releaseLock" and message "not held" give "releaseLock: not held".
        super(where + ": " + message);
    }
}
