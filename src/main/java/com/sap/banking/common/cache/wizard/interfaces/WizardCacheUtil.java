/*
 * Declares cache access for wizards by string key: reading the action and state stored under a
 * key, and deleting the entry. ACTION supplies the built-in actions through WizardAction, and
 * STATE carries static helpers that compare a state by identity.
 */
package com.sap.banking.common.cache.wizard.interfaces;

import com.sap.banking.common.cache.exceptions.CacheServiceException;

/**
 * Keeps the object of a wizard (multi-step transaction) in the cache between its steps, with the
 * wizard's action and state.
 */
public interface WizardCacheUtil {

    /**
     * The actions of a wizard.
     */
    enum ACTION implements WizardAction {
        ADD,
        MODIFY
    }

    /**
     * The states of a wizard: initialized when started, then verified (or back to unverified)
     * and finally confirmed.
     */
    enum STATE {
        INITIALIZED,
        VERIFIED,
        UNVERIFIED,
        CONFIRMED;

        /**
         * Static and null-tolerant: a null state returns false instead of throwing.
         */
        public static boolean isInitialized(STATE state) {
            return state == INITIALIZED;
        }

        public static boolean isVerified(STATE state) {
            return state == VERIFIED;
        }

        public static boolean isConfirmed(STATE state) {
            return state == CONFIRMED;
        }
    }

    void delete(String key) throws CacheServiceException;

    <T> WizardAction getAction(String key) throws CacheServiceException;

    <T> STATE getState(String key) throws CacheServiceException;
}
