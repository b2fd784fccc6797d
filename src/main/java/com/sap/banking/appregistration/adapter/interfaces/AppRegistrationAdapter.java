/*
 * Declares the storage contract for app registrations: single-record lookup and changes, search by
 * criteria, and a cleanup. Every operation takes a map of additional values and reports failure
 * through the checked AppRegistrationException.
 */
package com.sap.banking.appregistration.adapter.interfaces;

import com.galtezo.beans.SecureUser;
import com.sap.banking.appregistration.beans.AppRegistration;
import com.sap.banking.appregistration.beans.AppRegistrationCriteria;
import com.sap.banking.appregistration.exceptions.AppRegistrationException;

import java.util.List;
import java.util.Map;

/**
 * Adapter storing the mobile app registrations of users' devices.
 */
public interface AppRegistrationAdapter {

    AppRegistration getAppRegistrationById(SecureUser sUser, String id, Map<String, Object> extra)
            throws AppRegistrationException;

    AppRegistration addAppRegistration(SecureUser sUser, AppRegistration appRegistration, Map<String, Object> extra)
            throws AppRegistrationException;

    AppRegistration modifyAppRegistration(SecureUser sUser, AppRegistration appRegistration,
            Map<String, Object> extra) throws AppRegistrationException;

    void deleteAppRegistration(SecureUser sUser, String appRegistrationID, Map<String, Object> extra)
            throws AppRegistrationException;

    /**
     * The criteria wrap a sample AppRegistration; its non-null fields are what select the
     * registrations returned.
     */
    List<AppRegistration> getAppRegistrations(SecureUser user, AppRegistrationCriteria criteria,
            Map<String, Object> extra) throws AppRegistrationException;

    /**
     * Unlike the other operations it takes no SecureUser, so it is not scoped to one user's
     * registrations.
     */
    void cleanupAppRegistration(Map<String, Object> extra) throws AppRegistrationException;
}
