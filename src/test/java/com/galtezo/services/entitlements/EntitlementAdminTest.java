/*
 * Exercises EntitlementsAdminServiceImpl against the seeded test data in three tests. The first
 * runs a full cycle: changing a group, moving a member, and adding then removing a restriction, a
 * limit and an administrator grant. The second builds the entitlement member of a business
 * employee, and the third checks the error codes given when an operator lacks the rights for a
 * change. Groups are created per test through EntitlementTestData and deleted child first in
 * finally blocks, so a failing assertion does not leave them behind.
 */
package com.galtezo.services.entitlements;

import static com.galtezo.services.entitlements.EntitlementTestData.OPERATOR;
import static com.galtezo.services.entitlements.EntitlementTestData.admin;
import static com.galtezo.services.entitlements.EntitlementTestData.assertRefused;
import static com.galtezo.services.entitlements.EntitlementTestData.delete;
import static com.galtezo.services.entitlements.EntitlementTestData.ent;
import static com.galtezo.services.entitlements.EntitlementTestData.ents;
import static com.galtezo.services.entitlements.EntitlementTestData.group;
import static com.galtezo.services.entitlements.EntitlementTestData.member;
import static com.galtezo.services.entitlements.EntitlementTestData.newLimit;
import static com.galtezo.services.entitlements.EntitlementTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.csil.beans.entitlements.EntitlementAdmin;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Limit;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntitlementAdminTest {

    /**
     * Each test instance gets its own service, taken from EntitlementTestData.
     */
    private final EntitlementsAdminServiceImpl admin = admin();

    /**
     * Builds, without saving, a grant that lets the grantee group administer the target group,
     * with or without the right to extend.
     */
    private static EntitlementAdmin grant(EntitlementGroup grantee, EntitlementGroup target, boolean canExtend) {
        EntitlementAdmin grant = new EntitlementAdmin();
        grant.setGranteeGroupId(grantee.getGroupId());
        grant.setTargetGroupId(target.getGroupId());
        grant.setCanExtend(canExtend);
        return grant;
    }

    @Test
    void administersGroupsMembersRestrictionsLimitsAndAdministrators() throws Exception {
        // The child is created under the new parent, so anything set on the parent can be checked
        // through a member of the child.
        EntitlementGroup parent = group(12, "Group");
        EntitlementGroup child = group(parent.getGroupId(), "Group");
        EntitlementGroupMember u = user(parent);
        try {
            parent.setGroupName(parent.getGroupName() + "-renamed");
            admin.modifyEntitlementGroup(OPERATOR, parent);
            assertEquals(parent.getGroupName(), admin.getEntitlementGroup(parent.getGroupId()).getGroupName());
            u.setEntitlementGroupId(child.getGroupId());
            admin.modifyMember(OPERATOR, u);
            // The member is read back rather than taken from u, which proves the move to the child
            // group was stored.
            EntitlementGroupMember found = admin.getMember(member(u.getId(), "USER", "1"));
            assertEquals(child.getGroupId(), found.getEntitlementGroupId());

            admin.addRestrictedEntitlements(OPERATOR, parent.getGroupId(), ents(ent("Wires")));
            // The restriction was put on the parent, yet it shows for a member of the child,
            // because cumulative entitlements include those of ancestor groups; the limit below is
            // inherited the same way.
            assertEquals(List.of(ent("Wires")), admin.getCumulativeEntitlements(found));
            Limit limit = admin.addGroupLimit(OPERATOR, newLimit(parent, "Payments", "100", 4, 'U'));
            limit.setAmount(new BigDecimal("500"));
            admin.modifyGroupLimit(OPERATOR, limit);
            List<Object> limits = admin.getCumulativeLimits(found);
            assertEquals(1, limits.size());
            // compareTo ignores scale, so 500 and 500.00 count as equal where BigDecimal.equals
            // would not.
            assertEquals(0, new BigDecimal("500").compareTo(((Limit) limits.get(0)).getAmount()));

            EntitlementAdmin grant = grant(parent, child, false);
            assertFalse(admin.canAdminister(grant));
            admin.addAdministratorGroup(OPERATOR, grant);
            assertTrue(admin.canAdminister(grant));
            // The grant was made with canExtend false, so administering is allowed but extending
            // is not.
            assertFalse(admin.canExtend(grant));

            admin.removeRestrictedEntitlements(OPERATOR, parent.getGroupId(), ents(ent("Wires")));
            admin.deleteGroupLimit(OPERATOR, limit);
            admin.deleteAdministratorGroup(OPERATOR, grant);
            assertTrue(admin.getCumulativeEntitlements(found).isEmpty());
            assertTrue(admin.getCumulativeLimits(found).isEmpty());
            assertFalse(admin.canAdminister(grant));
        } finally {
            // The child is deleted before the parent, because deleting a parent that still holds
            // its child is refused, as the code 10 case below shows.
            delete(child, parent);
        }
        assertNull(admin.getEntitlementGroup(parent.getGroupId()));
    }

    /** The member of business employee 2002 of the seed carries the business set on the employee. */
    @Test
    void aBusinessEmployeesMemberCarriesItsBusiness() throws Exception {
        // The member is built from the employee alone: its id is the employee id and its business
        // id is the business set on the employee.
        BusinessEmployee employee = new BusinessEmployee();
        employee.setId("2002");
        employee.setCustomerType("1");
        employee.setBusinessId(2001);
        EntitlementGroupMember member = admin.getEntitlementGroupMemberForBusinessEmployee(employee);
        assertEquals("2002", member.getId());
        assertEquals(2001, member.getBusinessID());
    }

    /** Changes need an operator whose group administers the target; extending needs the right to extend. */
    @Test
    void refusesWhatTheOperatorMayNotDo() throws Exception {
        EntitlementGroup parent = group(12, "Group");
        EntitlementGroup child = group(parent.getGroupId(), "Group");
        EntitlementGroupMember u = user(parent);
        // This member belongs to no administering group, so each change it asks for is refused
        // with code 9.
        EntitlementGroupMember consumer = member("1001", "USER", "1");
        try {
            assertRefused(9, () -> admin.addRestrictedEntitlements(consumer, child.getGroupId(), ents(ent("Wires"))));
            assertRefused(9, () -> admin.addGroupLimit(consumer, newLimit(child, "Payments", "1", 1, 'U')));
            EntitlementGroup under = new EntitlementGroup();
            under.setGroupName("refused-" + child.getGroupId());
            under.setEntGroupType("Group");
            under.setParentId(child.getGroupId());
            assertRefused(9, () -> admin.addEntitlementGroup(consumer, under));
            // From here on u, a member of the parent, administers the child, but not the parent,
            // and without the right to extend.
            admin.addAdministratorGroup(OPERATOR, grant(parent, child, false));
            admin.addRestrictedEntitlements(u, child.getGroupId(), ents(ent("Wires")));
            assertRefused(9, () -> admin.addRestrictedEntitlements(u, parent.getGroupId(), ents(ent("Wires"))));
            // Moving a group it administers under one it does not administer is refused too.
            EntitlementGroup moved = admin.getEntitlementGroup(child.getGroupId());
            moved.setParentId(4);
            assertRefused(9, () -> admin.modifyEntitlementGroup(u, moved));
            // Making the child administer itself would extend u's grant, which was made without
            // the right to extend.
            assertRefused(9, () -> admin.addAdministratorGroup(u, grant(child, child, false)));
            // u is already a member, so adding it again is refused with code 8.
            assertRefused(8, () -> admin.addMember(OPERATOR, u));
            assertRefused(10, () -> admin.deleteEntitlementGroup(OPERATOR, parent));
        } finally {
            delete(child, parent);
        }
    }
}
