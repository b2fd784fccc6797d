/*
 * A process is chosen when its supported type list includes the transaction's type.
 */
package com.galtezo.approvals.interfaces;

import java.util.List;

/**
 * An approval process, chosen for a transaction by the transaction types it supports.
 */
public interface ApprovalProcess {

    List<Integer> getSupportedTypes();
}
