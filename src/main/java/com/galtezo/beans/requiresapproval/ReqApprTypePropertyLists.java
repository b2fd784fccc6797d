/*
 * ArrayList of property lists with a linear lookup by operation name.
 */
package com.galtezo.beans.requiresapproval;

import java.util.ArrayList;

/**
 * A list of requires-approval type property lists.
 */
public class ReqApprTypePropertyLists extends ArrayList<ReqApprTypePropertyList> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the property list of the given operation, or null when the list holds none.
     */
    public ReqApprTypePropertyList getByOperationName(String operationName) {
        for (ReqApprTypePropertyList props : this) {
            // Returns the first match in list order, so later entries with the same operation name
            // are never reached; entries with a null name are skipped, and a null argument matches
            // nothing.
            if (props.getOperationName() != null && props.getOperationName().equals(operationName)) {
                return props;
            }
        }
        return null;
    }
}
