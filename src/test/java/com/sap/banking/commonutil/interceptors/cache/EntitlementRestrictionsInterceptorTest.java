/*
 * Checks that a per-account restriction, once added for group 13, is visible in the shared cache
 * and makes the account check refuse only that account for business 2001, and that removing it
 * lets the account be granted again. All beans come from the one server that TestServer starts, so
 * the cache and entitlement data are shared with other tests. That is why the account IDs are
 * fresh and the restriction is removed in a finally block. The steps must run in order: add, read
 * the cache and check, remove, then read and check again.
 */
package com.sap.banking.commonutil.interceptors.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.services.entitlements.EntitlementsAdminServiceImpl;
import com.galtezo.services.entitlements.EntitlementsServiceImpl;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.initializers.TestServer;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Restrictions across the cluster: a change of per-account restrictions through the entitlement
 * adapter posts the reload event, the event handler fills the per-account restrictions cache
 * again, and the account check sees the change.
 */
class EntitlementRestrictionsInterceptorTest {

    /** Business 2001 holds group 10 and the groups below it; user 2002 is in group 13. */
    private static final int BUSINESS = 2001;

    /**
     * Builds a member of type USER with the given ID, subtype and group ID. The test uses subtype
     * "2" in group 20 for the administrator making changes and subtype "1" in group 13 for the
     * employee being checked.
     */
    private static EntitlementGroupMember member(String id, String subType, int group) {
        EntitlementGroupMember m = new EntitlementGroupMember();
        m.setId(id);
        m.setMemberType("USER");
        m.setMemberSubType(subType);
        m.setEntitlementGroupId(group);
        return m;
    }

    /**
     * Asks for the single operation Access on one Account object, whose ID is passed as a
     * one-element array beside the type, so each check concerns exactly that account.
     */
    private static MultiEntitlement accessTo(String account) {
        MultiEntitlement multi = new MultiEntitlement();
        multi.setOperations(new String[] { "Access" });
        multi.setObjects(new String[] { "Account" }, new String[] { account });
        return multi;
    }

    /**
     * Reads the restriction set that is cached under the business number as a string, "2001". The
     * entry can be absent once no restriction is left, so callers must allow for null.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> restrictedAccounts(ICacheService cache) throws Exception {
        return (Set<String>) cache.get(CacheConstants.PER_ACCOUNT_RESTRICTIONS, Integer.toString(BUSINESS));
    }

    @Test
    void aRestrictionReloadsTheCacheAndRefusesOnlyThatAccount() throws Exception {
        EntitlementsAdminServiceImpl admin = TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class);
        EntitlementsServiceImpl service = TestServer.bean("entitlementsServiceRef", EntitlementsServiceImpl.class);
        ICacheService cache = TestServer.bean(ICacheService.class);
        EntitlementGroupMember bankAdmin = member("9001", "2", 20);
        EntitlementGroupMember employee = member("2002", "1", 13);
        // The nanoTime suffixes give IDs that no seed row or earlier run holds, so only this
        // test's restriction can affect them.
        String restricted = "R" + System.nanoTime();
        String other = "U" + System.nanoTime();
        Entitlements ents = new Entitlements();
        ents.add(new Entitlement("Access", "Account", restricted));

        // The add comes before the try, so a failed add skips the removal and leaves nothing to
        // undo.
        admin.addRestrictedEntitlements(bankAdmin, 13, ents);
        try {
            // This runs straight after the add, so it expects the cache to be filled by the time
            // the add returns.
            assertTrue(restrictedAccounts(cache).contains(restricted));
            // A null result means the account was refused.
            assertNull(service.checkAccountEntitlement(employee, accessTo(restricted), BUSINESS));
            // An account without restrictions of a business that has some stays granted.
            assertNotNull(service.checkAccountEntitlement(employee, accessTo(other), BUSINESS));
            // So does any account of a business that has none.
            assertNotNull(service.checkAccountEntitlement(employee, accessTo(other), 424242));
        } finally {
            // Runs even when an assertion fails, so the restriction never leaks into other tests
            // on the same server.
            admin.removeRestrictedEntitlements(bankAdmin, 13, ents);
        }
        Set<String> after = restrictedAccounts(cache);
        // Passes whether the entry is gone entirely or no longer lists the account.
        assertFalse(after != null && after.contains(restricted));
        Entitlement granted = service.checkAccountEntitlement(employee, accessTo(restricted), BUSINESS);
        // The grant names the account that was asked for.
        assertEquals(restricted, granted.getObjectId());
    }
}
