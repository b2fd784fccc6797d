/*
 * Builds the message of a checked CSIL error from its parts, joining method name, numeric code,
 * service error code or text into one string for Exception. Only the constructors that take a
 * cause chain one, and the four-argument form is protected, for subclasses.
 */
package com.galtezo.csil;

/**
 * Checked exception of the CSIL core and its services. Its message names the error code, the
 * method where the error arose or the error code of the failing service.
 */
public class CSILException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * An error raised in the given method with the given code, caused by another exception.
     */
    public CSILException(String where, int code, Throwable cause) {
        // Example: where "getGroup", code 5 gives the message "getGroup: error 5".
        super(where + ": error " + code, cause);
    }

    /**
     * An error with a code and the error code of the service that failed.
     */
    public CSILException(int code, int serviceError) {
        // Example: code 7 and service error 12 give "error 7 (service error 12)".
        super("error " + code + " (service error " + serviceError + ")");
    }

    /**
     * An error with a code, caused by another exception.
     */
    public CSILException(int code, Throwable cause) {
        super("error " + code, cause);
    }

    /**
     * An error raised in the given method with a code and a message.
     */
    protected CSILException(String where, int code, String message, Throwable cause) {
        super(where + ": error " + code + ": " + message, cause);
    }
}
