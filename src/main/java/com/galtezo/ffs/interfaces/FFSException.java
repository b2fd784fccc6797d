/*
 * Checked exception carrying only a message, with no cause or code.
 */
package com.galtezo.ffs.interfaces;

/**
 * Checked exception raised by the fulfillment system's database services.
 */
public class FFSException extends Exception {

    private static final long serialVersionUID = 1L;

    public FFSException(String message) {
        super(message);
    }
}
