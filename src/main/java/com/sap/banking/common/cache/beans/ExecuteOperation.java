/*
 * Serializable carrier for one named operation and its argument list, both null until set.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A cache synchronization operation sent to the other clusters: its name (for example
 * CLEAR_CACHE_ENTRY_SYNC_OPERATION) and its arguments (cache name first, then the key, if any).
 */
public class ExecuteOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operationName;
    /**
     * Stored by reference and typed as Object, so every argument must itself be serializable for
     * this object to serialize.
     */
    private List<Object> arguments;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public void setArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        // Uses the list's own toString, so the arguments print in order inside square brackets.
        return "ExecuteOperation[operationName=" + operationName + ", arguments=" + arguments + "]";
    }
}
