/*
 * Checks the entitlement report service on the seeded server: the report rows produced for a
 * member, and whether a given user may run a report type. Refusals are set up through the admin
 * service by restricting the report operation, either on a newly added consumer member or on a
 * newly added employee group. The operator in group 20 keeps the operation. Ids are made from the
 * clock, so each run adds members and groups that do not exist yet.
 */
package com.galtezo.services.entitlements;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.reporting.ReportCriteria;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.reporting.ReportResult;
import com.sap.banking.initializers.TestServer;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Entitlement reports: the report data of a member and the entitlement a report type asks of the
 * user who runs it (the "EntitlementReport" type of spring/entitlement-services.xml needs the
 * operation "Entitlement Report").
 */
class EntitlementsReportServiceImplTest {

    /**
     * The operation that the EntitlementReport type requires; restricting it is what turns the
     * check false.
     */
    private static final String REPORT_OP = "Entitlement Report";

    private static EntitlementsReportServiceImpl reports() {
        return TestServer.bean("entitlementsReportServiceRef", EntitlementsReportServiceImpl.class);
    }

    private static EntitlementsAdminServiceImpl admin() {
        return TestServer.bean("entitlementsAdminServiceImpl", EntitlementsAdminServiceImpl.class);
    }

    private static EntitlementGroupMember member(String id, String subType, int group) {
        EntitlementGroupMember member = new EntitlementGroupMember();
        member.setId(id);
        member.setMemberType("USER");
        member.setMemberSubType(subType);
        member.setEntitlementGroupId(group);
        return member;
    }

    /**
     * Builds the SecureUser the type check reads, with the member id as its profile id, the user
     * type (1 or 2 below) and the entitlement group id.
     */
    private static SecureUser user(int profileId, int userType, int entitlementId) {
        SecureUser user = new SecureUser();
        user.setProfileID(profileId);
        user.setUserType(userType);
        user.setEntitlementID(entitlementId);
        return user;
    }

    /**
     * A single entitlement naming only the operation, with no object type or id set.
     */
    private static Entitlements reportOp() {
        Entitlements ents = new Entitlements();
        ents.add(new Entitlement(REPORT_OP, null, null));
        return ents;
    }

    @Test
    void reportShowsTheRestrictionsOfTheMemberToWhoeverMayRunIt() throws Exception {
        // The member is passed without its group: the report shows the group it belongs to.
        ReportResult result = (ReportResult) reports().getReportData(member("1001", "1", 0), new ReportCriteria(),
                new HashMap());
        // Expects a Restriction row for Wires with no object type or id and with 4, the member's
        // group, last; on failure the message lists the rows found.
        assertTrue(result.getRows().contains(Arrays.asList("Restriction", "Wires", null, null, 4)), result.getRows().toString());
        assertTrue(reports().checkReportTypeEntitlement(user(1001, 1, 4), "EntitlementReport", true));
        // A member the entitlements do not know gets no report.
        assertNull(reports().getReportData(member("nobody-" + System.nanoTime(), "1", 4), new ReportCriteria(), new HashMap()));
    }

    @Test
    void reportTypeChecksRefuseRestrictedUsersAndUnknownTypes() throws Exception {
        EntitlementGroupMember operator = member("9001", "2", 20);
        // An unknown report type is an error with a code starting with 46, not a false answer.
        EntitlementException unknown = assertThrows(EntitlementException.class,
                () -> reports().checkReportTypeEntitlement(user(1001, 1, 4), "NoSuchReport", true));
        assertTrue(unknown.toString().contains("[code=46"), unknown.toString());

        // A consumer restricted from the report operation.
        int consumerId = 700_000_000 + (int) (System.nanoTime() % 100_000_000);
        EntitlementGroupMember consumer = member(String.valueOf(consumerId), "1", 4);
        // The consumer is added first and then restricted as a member rather than through a group.
        admin().addMember(operator, consumer);
        admin().addRestrictedEntitlements(operator, consumer, reportOp());
        assertFalse(reports().checkReportTypeEntitlement(user(consumerId, 1, 4), "EntitlementReport", true));

        // A bank employee whose group has the report operation among its restricted entitlements.
        EntitlementGroup group = new EntitlementGroup();
        group.setGroupName("report-test-" + consumerId);
        group.setEntGroupType("Employee");
        group.setParentId(20);
        group.setSvcBureauId("1000");
        group = admin().addEntitlementGroup(operator, group);
        // This restriction sits on the group, so the user is refused through its group id alone.
        admin().addRestrictedEntitlements(operator, group.getGroupId(), reportOp());
        assertFalse(reports().checkReportTypeEntitlement(user(consumerId + 1, 2, group.getGroupId()), "EntitlementReport", true));
        // The operator's group 20 carries no such restriction, so the check passes.
        assertTrue(reports().checkReportTypeEntitlement(user(9001, 2, 20), "EntitlementReport", true));
    }
}
