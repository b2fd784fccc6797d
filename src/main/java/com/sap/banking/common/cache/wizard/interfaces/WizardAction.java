package com.sap.banking.common.cache.wizard.interfaces;

/**
 * The action a wizard (multi-step transaction) performs, such as adding or modifying an object.
 */
public interface WizardAction {
}
