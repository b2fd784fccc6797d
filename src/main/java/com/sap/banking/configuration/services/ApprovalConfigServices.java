/*
 * Declares a single boolean read that tells callers whether approval is required.
 */
package com.sap.banking.configuration.services;

/**
 * The approval settings read from the configuration.
 */
public interface ApprovalConfigServices {

    boolean getRequiresApproval();
}
