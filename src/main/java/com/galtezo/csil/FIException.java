/*
 * Wraps a failing cause with a numeric code; the message reads "error " plus the code, e.g. "error
 * 3".
 */
package com.galtezo.csil;

/**
 * Checked exception of a financial-institution service, with an error code and its cause.
 */
public class FIException extends Exception {

    private static final long serialVersionUID = 1L;

    public FIException(int code, Throwable cause) {
        super("error " + code, cause);
    }
}
