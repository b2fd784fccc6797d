/*
 * Checked exception whose two extra fields are set once in the constructor and appear only in
 * toString, as no getters expose them.
 */
package com.galtezo.util.beans.accountgroups;

/**
 * Checked exception raised by the account group code. It carries a numeric error code and the
 * name of the method that failed.
 */
public class BusinessAccountGroupException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of the failure. */
    private final int code;

    /** Method in which the failure occurred. */
    private final String where;

    public BusinessAccountGroupException(String where, int code, String message) {
        super(message);
        this.where = where;
        this.code = code;
    }

    @Override
    public String toString() {
        // With code 3, where "save" and message "not found", this gives the class name followed by
        // [code=3, where=save]: not found.
        return getClass().getName() + "[code=" + code + ", where=" + where + "]: " + getMessage();
    }
}
