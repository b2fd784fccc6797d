/*
 * Holds one wizard's cached entry: the action, fixed at construction, plus the state and object,
 * which callers set directly through the public fields.
 */
package com.sap.banking.common.cache.wizard.beans;

import com.sap.banking.common.cache.wizard.interfaces.WizardAction;
import com.sap.banking.common.cache.wizard.interfaces.WizardCacheUtil.STATE;

import java.io.Serializable;

/**
 * What a wizard keeps in the cache: its action, its current state and its object.
 *
 * @param <T> type of the wizard's object
 */
public class WizardCacheBean<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final WizardAction action;
    /**
     * Null until a caller sets it; the STATE helpers return false for null.
     */
    public STATE state;
    public T object;

    public WizardCacheBean(WizardAction action) {
        this.action = action;
    }
}
