/*
 * Wraps one AppRegistration as a query by example; an unset wrapper leaves the field null, and the
 * class itself adds no matching logic.
 */
package com.sap.banking.appregistration.beans;

import java.io.Serializable;

/**
 * Search criteria for app registrations: the registration whose non-null fields must match.
 */
public class AppRegistrationCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private AppRegistration appRegistration;

    public AppRegistration getAppRegistration() {
        return appRegistration;
    }

    public void setAppRegistration(AppRegistration appRegistration) {
        this.appRegistration = appRegistration;
    }
}
