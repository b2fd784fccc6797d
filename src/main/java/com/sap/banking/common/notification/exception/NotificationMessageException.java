/*
 * Carries a reason together with an error code. The code is folded into the exception message
 * text, while the reason alone is kept in why for callers that need it without the code.
 */
package com.sap.banking.common.notification.exception;

/**
 * Failure of a notification message store operation, with an error code (e.g. 1122 invalid input,
 * 22009 database failure, -1009 serialization failure) and the reason.
 */
public class NotificationMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String why;

    /**
     * @param why the reason
     * @param code the error code
     * @param cause the underlying failure
     */
    public NotificationMessageException(String why, int code, Throwable cause) {
        // The cause is chained, so its stack trace is kept alongside the message.
        super(why + " (code " + code + ")", cause);
        // Only the bare reason is stored here; the code itself is not kept in a field.
        this.why = why;
    }

    /**
     * @param where the failing method
     * @param code the error code
     * @param why the reason
     */
    public NotificationMessageException(String where, int code, String why) {
        // Builds a message such as "where: why (code n)", with no cause attached.
        super(where + ": " + why + " (code " + code + ")");
        this.why = why;
    }

    public String getWhy() {
        return why;
    }
}
