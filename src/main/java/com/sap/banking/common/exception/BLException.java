/*
 * Adds two constructors that pass the location, code and message to CSILException, one without a
 * cause and one with it; the two take their arguments in different orders.
 */
package com.sap.banking.common.exception;

import com.galtezo.csil.CSILException;

/**
 * Business-logic exception: a CSILException raised by a business object or service, carrying the
 * method where it arose, an error code and a message.
 */
public class BLException extends CSILException {

    private static final long serialVersionUID = 1L;

    public BLException(String where, int code, String message) {
        super(where, code, message, null);
    }

    public BLException(int code, Throwable cause, String where, String message) {
        super(where, code, message, cause);
    }
}
