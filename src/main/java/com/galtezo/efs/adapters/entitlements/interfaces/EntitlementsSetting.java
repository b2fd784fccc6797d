/*
 * Declares read-only accessors for entitlement configuration: four boolean flags and the limit
 * base currency, each of which can fail with EntitlementException.
 */
package com.galtezo.efs.adapters.entitlements.interfaces;

import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

/**
 * The entitlement settings read from the configuration.
 */
public interface EntitlementsSetting {

    boolean isPropogateCrossRestriction() throws EntitlementException;

    boolean isEnableProfileBasedEntitlement() throws EntitlementException;

    boolean isCaseSensitiveUserName() throws EntitlementException;

    boolean isGenerateUserEntGroupName() throws EntitlementException;

    String getLimitBaseCurrency() throws EntitlementException;
}
