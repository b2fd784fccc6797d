/*
 * Walks one registration of user 1001 through add, read by id, search, modify, delete and cleanup
 * on the app registration adapter. The device name includes nanoTime, so searches by device only
 * match this run's registrations. The adapter hands back an id that differs from the one given,
 * and every later call uses that returned id. The helpers build registrations and search criteria,
 * where the fields not asked for are left null, and reduce search results to their ids in order.
 */
package com.sap.banking.appregistration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sap.banking.appregistration.adapter.interfaces.AppRegistrationAdapter;
import com.sap.banking.appregistration.beans.AppRegistration;
import com.sap.banking.appregistration.beans.AppRegistrationCriteria;
import com.sap.banking.initializers.TestServer;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * AppRegistrationAdapterImpl (appRegistrationAdapterRef) on registrations of jsmith (1001) with ids
 * of their own.
 */
class AppRegistrationAdapterImplTest {

    /**
     * An instance field, so with JUnit's default per-method lifecycle the bean is looked up again
     * for each test.
     */
    private final AppRegistrationAdapter adapter = TestServer.bean("appRegistrationAdapterRef", AppRegistrationAdapter.class);

    @Test
    void addsGetsListsModifiesDeletesAndCleansUpRegistrations() throws Exception {
        String device = "phone-" + System.nanoTime();
        AppRegistration added = adapter.addAppRegistration(null, registration(device + "-a", device, "ACTIVE"), null);
        String id = added.getRegistrationID();
        // Every later call must pass this returned id, not the plain device + "-a" value.
        assertNotEquals(device + "-a", id, "the id leaves the adapter encrypted");

        AppRegistration read = adapter.getAppRegistrationById(null, id, null);
        // The stored push token is "token-" plus the id the registration was built with, before
        // the adapter changed the id.
        assertEquals("token-" + device + "-a", read.getPushToken());
        assertEquals(1001, read.getDirectoryId());
        // Only the device name is set in the criteria, and it is unique to this run, so exactly
        // the one registration matches.
        assertEquals(List.of(id), ids(adapter.getAppRegistrations(null, criteria(null, device, null, null), null)));

        read.setPushToken("renewed-" + device);
        read.setAuthToken("auth-secret");
        read.setStatus("ACTIVE");
        adapter.modifyAppRegistration(null, read, null);
        // Finding the registration by its renewed push token shows the modify was stored.
        assertEquals(List.of(id), ids(adapter.getAppRegistrations(null, criteria(null, null, "renewed-" + device, null), null)));
        // The auth token is stored hashed, salted with the id, and found by the plain token.
        assertNotEquals("auth-secret", adapter.getAppRegistrationById(null, id, null).getAuthToken());
        assertEquals(List.of(id), ids(adapter.getAppRegistrations(null, criteria(id, null, null, "auth-secret"), null)));

        adapter.deleteAppRegistration(null, id, null);
        // Delete keeps the row, only marked DELETED, so it can still be read by id.
        assertEquals("DELETED", adapter.getAppRegistrationById(null, id, null).getStatus());

        String closed = adapter.addAppRegistration(null, registration(device + "-b", device, "CLOSED"), null).getRegistrationID();
        // Cleanup removes the CLOSED registration completely, so reading it by id gives null.
        adapter.cleanupAppRegistration(null);
        assertNull(adapter.getAppRegistrationById(null, closed, null));
        // The DELETED registration with the same device is still found after cleanup, while the
        // closed one is not.
        assertEquals(List.of(id), ids(adapter.getAppRegistrations(null, criteria(null, device, null, null), null)));
    }

    /**
     * Builds a registration of user 1001 whose push token is "token-" plus the given id; the
     * status passed in decides whether cleanup removes it.
     */
    private static AppRegistration registration(String id, String device, String status) {
        AppRegistration registration = new AppRegistration();
        registration.setRegistrationID(id);
        registration.setDirectoryId(1001);
        registration.setPushToken("token-" + id);
        registration.setPushTokenUpdatedDate(new Date());
        registration.setDeviceName(device);
        registration.setDevicePlatform("Android");
        registration.setPushEnabled("Y");
        registration.setStatus(status);
        return registration;
    }

    /**
     * Wraps a registration holding only the given search fields; each argument passed as null
     * leaves that field unset.
     */
    private static AppRegistrationCriteria criteria(String id, String device, String pushToken, String authToken) {
        AppRegistration registration = new AppRegistration();
        registration.setRegistrationID(id);
        registration.setDeviceName(device);
        registration.setPushToken(pushToken);
        registration.setAuthToken(authToken);
        AppRegistrationCriteria criteria = new AppRegistrationCriteria();
        criteria.setAppRegistration(registration);
        return criteria;
    }

    private static List<String> ids(List<AppRegistration> registrations) {
        return registrations.stream().map(AppRegistration::getRegistrationID).collect(Collectors.toList());
    }
}
