/*
 * Checks the requires-approval adapter on a random group ID and one USER member of that group,
 * along with the seeded approval types. The first test stores settings on the group and on the
 * member. It reads them back by exact search and by owner, then removes them with and without
 * carrying the removal down to members, ending with no settings left on either. The second test
 * finds types by a single property and by a map of properties that must all match. The helpers
 * build beans and search criteria around the shared groupId, and sort operation names so
 * comparisons ignore order.
 */
package com.galtezo.efs.adapters.requiresapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtezo.beans.requiresapproval.ReqApprTypePropertyList;
import com.galtezo.beans.requiresapproval.ReqApprTypePropertyLists;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.beans.requiresapproval.RequiresApprovalSearchBean;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.requiresapproval.interfaces.RequiresApprovalAdapter;
import com.sap.banking.initializers.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * RequiresApprovalAdapterImpl (requiresApprovalAdapterRef) on a group and member of their own, and
 * the seeded requires-approval types Transfers, Wires and BillPay.
 */
class RequiresApprovalAdapterImplTest {

    private final RequiresApprovalAdapter adapter = TestServer.bean("requiresApprovalAdapterRef", RequiresApprovalAdapter.class);
    /**
     * JUnit makes a new instance for each test method by default, so every test draws its own
     * group ID. The bound of 100,000 keeps the ID above small seeded group numbers.
     */
    private final int groupId = ThreadLocalRandom.current().nextInt(100_000, Integer.MAX_VALUE);

    @Test
    void setsGetsAndRemovesSettingsOfAGroupAndItsMember() throws Exception {
        RequiresApprovalBean transfers = bean("Transfers", "Account", "acct-1");
        // The group gets two settings: Transfers scoped to one account object, and Wires with no
        // object at all.
        adapter.setRequiresApprovalSettings(groupId, Arrays.asList(transfers, bean("Wires", null, null)));
        EntitlementGroupMember member = member();
        // The member overload stores BillPay for the member only, separately from the group's two
        // settings.
        adapter.setRequiresApprovalSettings(member, Collections.singletonList(bean("BillPay", null, null)));

        RequiresApprovalBean found = adapter.getRequiresApprovalSetting(groupSearch("Transfers", "Account", "acct-1"));
        // The test expects the set call to have filled in the passed bean's ID, since the search
        // result must carry the same one.
        assertEquals(transfers.getReqApprId(), found.getReqApprId());
        assertNotNull(adapter.getRequiresApprovalSetting(groupSearch("Wires", null, null)));
        // Object type and ID are matched exactly: Transfers was stored only for account acct-1, so
        // the search without an object finds nothing.
        assertNull(adapter.getRequiresApprovalSetting(groupSearch("Transfers", null, null)));
        // group() carries only the group ID with no member ID, so the member's BillPay is not
        // among the group's settings.
        assertEquals(Arrays.asList("Transfers", "Wires"), operations(adapter.getRequiresApprovalSettings(group())));
        assertEquals(Arrays.asList("BillPay"), operations(adapter.getRequiresApprovalSettings(member)));

        // Without bRemoveMembers the group's removal leaves the member's setting.
        adapter.removeRequiresApproval(groupId, Collections.singletonList(bean("BillPay", null, null)), false);
        assertEquals(Arrays.asList("BillPay"), operations(adapter.getRequiresApprovalSettings(member)));
        // With bRemoveMembers true, the same group removal also clears the member's matching
        // BillPay setting.
        adapter.removeRequiresApproval(groupId, Collections.singletonList(bean("BillPay", null, null)), true);
        assertEquals(Collections.emptyList(), operations(adapter.getRequiresApprovalSettings(member)));

        // BillPay is stored again so that the member overload of removal can be checked on its
        // own.
        adapter.setRequiresApprovalSettings(member, Collections.singletonList(bean("BillPay", null, null)));
        adapter.removeRequiresApproval(member, Collections.singletonList(bean("BillPay", null, null)));
        // The group's remaining Transfers and Wires go here. The Transfers bean carries no object,
        // yet the group's list is expected to be empty afterwards.
        adapter.removeRequiresApproval(groupId, Arrays.asList(bean("Transfers", null, null), bean("Wires", null, null)), true);
        assertEquals(Collections.emptyList(), operations(adapter.getRequiresApprovalSettings(member)));
        assertEquals(Collections.emptyList(), operations(adapter.getRequiresApprovalSettings(group())));
    }

    @Test
    void findsTypesByTheirProperties() throws Exception {
        // The two-argument overload matches one property name against one value; only Transfers
        // has category "per account".
        assertEquals(Arrays.asList("Transfers"), types(adapter.getReqApprTypesWithProperties("category", "per account")));
        HashMap<String, String> properties = new HashMap<>();
        properties.put("category", "cross account");
        properties.put("display name", "Bill Payments");
        // Every entry of the map must match: BillPay is the one cross-account type whose display
        // name is "Bill Payments".
        assertEquals(Arrays.asList("BillPay"), types(adapter.getReqApprTypesWithProperties(properties)));
        properties.put("display name", "Wires");
        // Changing one value to a name no cross-account type carries leaves no match, giving an
        // empty list rather than null.
        assertEquals(Collections.emptyList(), types(adapter.getReqApprTypesWithProperties(properties)));
    }

    /**
     * Null object type and ID give a setting for the whole operation, not one tied to a single
     * object.
     */
    private static RequiresApprovalBean bean(String operation, String objectType, String objectId) {
        RequiresApprovalBean bean = new RequiresApprovalBean();
        bean.setOperationName(operation);
        bean.setObjectType(objectType);
        bean.setObjectId(objectId);
        return bean;
    }

    /**
     * Every search is bound to this test's group, so settings of other groups never match.
     */
    private RequiresApprovalSearchBean groupSearch(String operation, String objectType, String objectId) {
        RequiresApprovalSearchBean search = new RequiresApprovalSearchBean();
        search.setGroupId(groupId);
        search.setOperationName(operation);
        search.setObjectType(objectType);
        search.setObjectId(objectId);
        return search;
    }

    private EntitlementGroupMember group() {
        EntitlementGroupMember group = new EntitlementGroupMember();
        group.setEntitlementGroupId(groupId);
        return group;
    }

    private EntitlementGroupMember member() {
        EntitlementGroupMember member = group();
        // Prefixing the group ID gives each test instance a member ID of its own.
        member.setId("R" + groupId);
        member.setMemberType("USER");
        member.setMemberSubType("1");
        return member;
    }

    private static List<String> operations(List<RequiresApprovalBean> beans) {
        // Sorting makes the expected lists independent of the adapter's row order.
        return beans.stream().map(RequiresApprovalBean::getOperationName).sorted().collect(Collectors.toList());
    }

    private static List<String> types(ReqApprTypePropertyLists lists) {
        return lists.stream().map(ReqApprTypePropertyList::getOperationName).sorted().collect(Collectors.toList());
    }
}
