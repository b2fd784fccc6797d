/*
 * Checked exception with a message and, in the second form, the underlying cause, such as a naming
 * failure.
 */
package com.galtezo.msgbroker.interfaces;

/**
 * Checked exception raised when a message broker instance cannot be created.
 */
public class MBException extends Exception {

    private static final long serialVersionUID = 1L;

    public MBException(String message) {
        super(message);
    }

    public MBException(String message, Throwable cause) {
        super(message, cause);
    }
}
