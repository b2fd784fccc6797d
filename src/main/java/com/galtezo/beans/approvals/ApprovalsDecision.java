/*
 * A serializable bean with no fields or methods of its own.
 */
package com.galtezo.beans.approvals;

import java.io.Serializable;

/**
 * A decision submitted to an approval process.
 */
public class ApprovalsDecision implements Serializable {

    private static final long serialVersionUID = 1L;
}
