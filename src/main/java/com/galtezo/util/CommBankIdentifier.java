/*
 * Holds one process-wide string, the bank identifier type; initialize sets it from a settings map
 * and getBankIdentifierType reads it.
 */
package com.galtezo.util;

import java.util.HashMap;

/**
 * The kind of identifier that names banks on this server, e.g. "RoutingNumber", taken from the
 * "BankIdentifier" setting.
 */
public final class CommBankIdentifier {

    /**
     * Volatile so that a value set by initialize on one thread is seen by readers on others; it
     * starts at the same default initialize falls back to.
     */
    private static volatile String bankIdentifierType = "RoutingNumber";

    private CommBankIdentifier() {
    }

    /**
     * Takes the identifier type from the "BankIdentifier" setting, keeping "RoutingNumber" when it
     * is missing.
     */
    public static void initialize(HashMap settings) {
        // Each call replaces the value; a null map also gives the default.
        bankIdentifierType = MapUtil.getStringValue(settings, "BankIdentifier", "RoutingNumber");
    }

    /**
     * The kind of identifier that names banks, e.g. "RoutingNumber".
     */
    public static String getBankIdentifierType() {
        return bankIdentifierType;
    }
}
