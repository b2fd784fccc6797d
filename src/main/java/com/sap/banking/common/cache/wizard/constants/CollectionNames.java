/*
 * Defines integer collection keys as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.sap.banking.common.cache.wizard.constants;

/**
 * Keys of the data collections that the local cache holds per business and user. A cache
 * notification names, by these keys, the collections that the other nodes must drop.
 */
public final class CollectionNames {

    /** The collections that hold a business's accounts and account groups. */
    public static final int[] L2_ACCOUNTS_KEYS = { 1 };

    private CollectionNames() {
    }
}
