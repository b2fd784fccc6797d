/*
 * Shared helpers for the entitlement tests: service and admin beans from TestServer, builders for
 * members, entitlements, multi-entitlements and limits, and an assertion on refusal codes. group
 * and user create real rows through the admin service as OPERATOR. Their names and IDs come from
 * one counter, so each call in a run gets a value of its own. delete removes members first and
 * then the groups, in the order given.
 */
package com.galtezo.services.entitlements;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.Limit;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.sap.banking.initializers.TestServer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.function.Executable;

/**
 * Groups, members and limits of the entitlement tests, made through the admin service under the
 * seed tree with names and IDs of their own, and removed again.
 */
final class EntitlementTestData {

    /** The bank administrator of the seed (group 20, which administers the whole tree). */
    static final EntitlementGroupMember OPERATOR = member("9001", "USER", "2");

    /**
     * Starts between 500,000,000 and 899,999,999; group names and user IDs both draw from this one
     * counter, so no two calls in a run get the same number.
     */
    private static final AtomicInteger IDS = new AtomicInteger(500_000_000 + ThreadLocalRandom.current().nextInt(400_000_000));

    /**
     * Only static helpers live here, so no instance is made.
     */
    private EntitlementTestData() {
    }

    static EntitlementsServiceImpl service() {
        return TestServer.bean("entitlementsServiceRef", EntitlementsServiceImpl.class);
    }

    static EntitlementsAdminServiceImpl admin() {
        return TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class);
    }

    static EntitlementGroupMember member(String id, String type, String subType) {
        EntitlementGroupMember member = new EntitlementGroupMember();
        member.setId(id);
        member.setMemberType(type);
        member.setMemberSubType(subType);
        return member;
    }

    static EntitlementGroup group(int parentId, String type) throws EntitlementException {
        EntitlementGroup group = new EntitlementGroup();
        // For example, a counter value of 500000001 names the group "test-500000001".
        group.setGroupName("test-" + IDS.incrementAndGet());
        group.setEntGroupType(type);
        group.setParentId(parentId);
        group.setSvcBureauId("1000");
        // The group returned by the add call is handed back, and callers read its group ID from
        // it.
        return admin().addEntitlementGroup(OPERATOR, group);
    }

    /** A new consumer-type user (USER/1) with a numeric ID in the group. */
    static EntitlementGroupMember user(EntitlementGroup group) throws EntitlementException {
        // The user ID and a group name never repeat a number, since both take the next counter
        // value.
        EntitlementGroupMember user = member(String.valueOf(IDS.incrementAndGet()), "USER", "1");
        user.setEntitlementGroupId(group.getGroupId());
        admin().addMember(OPERATOR, user);
        return user;
    }

    /** A limit of the group, not yet added. */
    static Limit newLimit(EntitlementGroup group, String name, String amount, int period, char runningTotalType) {
        Limit limit = new Limit();
        limit.setGroupId(group.getGroupId());
        limit.setLimitName(name);
        limit.setAmount(new BigDecimal(amount));
        limit.setPeriod(period);
        limit.setRunningTotalType(runningTotalType);
        return limit;
    }

    static Entitlement ent(String op) {
        // Null object type and ID make an entitlement for the whole operation.
        return new Entitlement(op, null, null);
    }

    static Entitlements ents(Entitlement... list) {
        Entitlements ents = new Entitlements();
        ents.addAll(Arrays.asList(list));
        return ents;
    }

    static MultiEntitlement multi(String[] ops, String objectType, String objectId) {
        MultiEntitlement multi = new MultiEntitlement();
        multi.setOperations(ops);
        // A single object type and ID; callers needing more objects replace them with setObjects.
        multi.setObjects(new String[] { objectType }, new String[] { objectId });
        return multi;
    }

    static void assertRefused(int code, Executable call) {
        EntitlementException e = assertThrows(EntitlementException.class, call);
        // The trailing comma keeps code 1 from matching a message with "[code=10,".
        assertTrue(e.toString().contains("[code=" + code + ","), e.toString());
    }

    /** Removes the members of the groups, then the groups (children first) with their restrictions and limits. */
    static void delete(EntitlementGroup... groups) throws EntitlementException {
        for (EntitlementGroup group : groups) {
            // Members are removed first, since a group that still has members is not meant to be
            // deleted.
            for (EntitlementGroupMember member : admin().getMembers(group.getGroupId())) {
                admin().removeMember(OPERATOR, member);
            }
            // Groups go in the order passed, so callers list children before their parents.
            admin().deleteEntitlementGroup(OPERATOR, group);
        }
    }
}
