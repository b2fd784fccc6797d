/*
 * Checks entitlement decisions of the entitlements service against the seeded consumer and
 * temporary groups made through EntitlementTestData. The tests cover a plain check with a fallback
 * to parent operations, and restrictions inherited from ancestor groups or set on one member. They
 * also cover checks through channel groups, and account checks that may grant through Access or
 * need every account group holding the account. Restrictions are added through the admin service
 * and read back by the service immediately. Each test deletes its groups in a finally block.
 */
package com.galtezo.services.entitlements;

import static com.galtezo.services.entitlements.EntitlementTestData.OPERATOR;
import static com.galtezo.services.entitlements.EntitlementTestData.admin;
import static com.galtezo.services.entitlements.EntitlementTestData.delete;
import static com.galtezo.services.entitlements.EntitlementTestData.ent;
import static com.galtezo.services.entitlements.EntitlementTestData.ents;
import static com.galtezo.services.entitlements.EntitlementTestData.group;
import static com.galtezo.services.entitlements.EntitlementTestData.member;
import static com.galtezo.services.entitlements.EntitlementTestData.multi;
import static com.galtezo.services.entitlements.EntitlementTestData.service;
import static com.galtezo.services.entitlements.EntitlementTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntitlementCheckTest {

    private final EntitlementsServiceImpl service = service();

    /** Consumers (seed group 4) may do all but Wires, and still reach Wires' parent Payments. */
    @Test
    void grantsWhatNoRestrictionRemoves() throws Exception {
        EntitlementGroupMember consumer = member("1001", "USER", "1");
        assertTrue(service.checkEntitlement(consumer, ent("Transfers")));
        assertFalse(service.checkEntitlement(consumer, ent("Wires")));
        // Wires itself is refused, so the parent walk returns Payments, as an entitlement with no
        // object.
        assertEquals("Payments", service.checkEntitlementAndParents(consumer, ent("Wires")).getOperationName());
        assertNull(service.checkEntitlementAndParents(consumer, ent("Wires")).getObjectType());
        // Channel WEB carries no Wires restriction, so the check passes for it.
        assertTrue(service.checkEntitlementForChannel("WEB", ent("Wires")));
        Entitlement granted = service.checkAccountEntitlement(consumer,
            multi(new String[] { "Wires", "Transfers" }, "Account", "111-1"), 0);
        assertEquals(new Entitlement("Transfers", "Account", "111-1"), granted);
    }

    /** Restrictions of an ancestor group reach its descendants; those of a member only that member. */
    @Test
    void restrictionsOfAncestorsAndMembersApplyAsSoonAsTheyChange() throws Exception {
        EntitlementGroup parent = group(12, "Group");
        EntitlementGroup child = group(parent.getGroupId(), "Group");
        EntitlementGroupMember u = user(child);
        // v shares u's group, which shows apart the restrictions set on u alone.
        EntitlementGroupMember v = user(child);
        try {
            assertTrue(service.checkEntitlement(u, ent("BillPay")));
            admin().addRestrictedEntitlements(OPERATOR, parent.getGroupId(),
                ents(ent("BillPay"), new Entitlement("Access", "Account", "A1")));
            // This overload restricts the member u rather than a group, so v is unaffected.
            admin().addRestrictedEntitlements(OPERATOR, u, ents(ent("Transfers")));
            assertFalse(service.checkEntitlement(u, ent("BillPay")));
            // A check by group ID sees the ancestor's restriction just as a check by member does.
            assertFalse(service.checkEntitlement(child.getGroupId(), ent("BillPay")));
            assertFalse(service.checkEntitlement(u, ent("Transfers")));
            assertTrue(service.checkEntitlement(v, ent("Transfers")));
            assertFalse(service.checkEntitlement(v, new Entitlement("Access", "Account", "A1")));
            // Only account A1 was restricted for Access, so A2 stays granted.
            assertTrue(service.checkEntitlement(v, new Entitlement("Access", "Account", "A2")));
            // Access on A1 is refused, so the multi check moves on and grants Payments on the same
            // account.
            assertEquals("Payments", service.checkEntitlement(v,
                multi(new String[] { "Access", "Payments" }, "Account", "A1")).getOperationName());
            admin().removeRestrictedEntitlements(OPERATOR, parent.getGroupId(), ents(ent("BillPay")));
            // Removing the parent's restriction is seen by the very next check, with no wait.
            assertTrue(service.checkEntitlement(u, ent("BillPay")));
        } finally {
            delete(child, parent);
        }
    }

    /** A channel is checked against the restrictions of its channel group; an unknown channel has none. */
    @Test
    void channelsFollowTheirChannelGroup() throws Exception {
        // A channel-type group under seed group 30; its generated name serves as the channel name
        // in the checks.
        EntitlementGroup channel = group(30, "Channel");
        try {
            admin().addRestrictedEntitlements(OPERATOR, channel.getGroupId(), ents(ent("Wires")));
            assertFalse(service.checkEntitlementForChannel(channel.getGroupName(), ent("Wires")));
            // The lookup by group ID reaches the same restriction as the lookup by name.
            assertFalse(service.checkEntitlementForChannel(channel.getGroupId(), ent("Wires")));
            assertTrue(service.checkEntitlementForChannel(channel.getGroupName(), ent("Transfers")));
            // A name with no channel group has no restrictions, so everything is granted.
            assertTrue(service.checkEntitlementForChannel("no-such-channel", ent("Wires")));
        } finally {
            delete(channel);
        }
    }

    /**
     * An account check also grants through Access unless told not to, and inside a business it needs
     * one operation granted on the account and on every account group that holds it. (Each account
     * checked here has a restriction of its own, so the per-account restrictions cache passes the
     * check on to the adapter.)
     */
    @Test
    void accountChecksAddAccessAndNeedEveryAccountGroup() throws Exception {
        EntitlementGroup group = group(12, "Group");
        EntitlementGroupMember u = user(group);
        try {
            // Transfers is restricted on ACC-1, BillPay on ACC-2, and both Transfers and Access on
            // account group AG-1.
            admin().addRestrictedEntitlements(OPERATOR, group.getGroupId(), ents(
                new Entitlement("Transfers", "Account", "ACC-1"), new Entitlement("BillPay", "Account", "ACC-2"),
                new Entitlement("Transfers", "AccountGroup", "AG-1"), new Entitlement("Access", "AccountGroup", "AG-1")));
            String[] transfers = { "Transfers" };
            // Transfers on ACC-1 is refused but Access on it is not, so the check grants through
            // Access.
            assertEquals("Access", service.checkAccountEntitlement(u, multi(transfers, "Account", "ACC-1"), 2001)
                .getOperationName());
            // This variant does not fall back to Access, so the same request is refused.
            assertNull(service.checkAccountAndAccountGroupEntitlement(u, multi(transfers, "Account", "ACC-1"), 2001));
            Map<String, ArrayList<String>> inAg1 = Map.of("ACC-2", new ArrayList<>(List.of("AG-2", "AG-1")));
            Map<String, ArrayList<String>> inAg2 = Map.of("ACC-2", new ArrayList<>(List.of("AG-2")));
            // ACC-2 lies in AG-1 here, where Transfers is restricted, so one restricting group
            // suffices to refuse.
            assertNull(service.checkAccountEntitlement(u, multi(transfers, "Account", "ACC-2"), 2001, inAg1));
            assertEquals(new Entitlement("Transfers", "Account", "ACC-2"),
                service.checkAccountEntitlement(u, multi(transfers, "Account", "ACC-2"), 2001, inAg2));
            // The account need not be the first object.
            MultiEntitlement accountSecond = multi(transfers, "Account", "ACC-2");
            // Payee comes first and the account second; the check must still find ACC-2 and its
            // groups.
            accountSecond.setObjects(new String[] { "Payee", "Account" }, new String[] { "P-1", "ACC-2" });
            assertNull(service.checkAccountEntitlement(u, accountSecond, 2001, inAg1));
        } finally {
            delete(group);
        }
    }
}
