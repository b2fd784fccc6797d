package com.sap.banking.common.provider.interfaces;

/**
 * Provides the approval process of a transaction type.
 */
public interface ApprovalProcessProvider {
}
