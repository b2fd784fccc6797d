/*
 * Drives the limit checks of the entitlements service through groups, users and limits built by
 * EntitlementTestData. Each test adds limits to a fresh group and runs a sequence of add, edit and
 * delete checks whose running totals carry from one call to the next. The group is deleted in
 * finally so no limit outlives the test. Refusals are asserted through assertRefused with code 25,
 * and a passing add returns the limits that allowed approval, which is empty when none applied.
 */
package com.galtezo.services.entitlements;

import static com.galtezo.services.entitlements.EntitlementTestData.OPERATOR;
import static com.galtezo.services.entitlements.EntitlementTestData.admin;
import static com.galtezo.services.entitlements.EntitlementTestData.assertRefused;
import static com.galtezo.services.entitlements.EntitlementTestData.delete;
import static com.galtezo.services.entitlements.EntitlementTestData.ent;
import static com.galtezo.services.entitlements.EntitlementTestData.group;
import static com.galtezo.services.entitlements.EntitlementTestData.multi;
import static com.galtezo.services.entitlements.EntitlementTestData.newLimit;
import static com.galtezo.services.entitlements.EntitlementTestData.service;
import static com.galtezo.services.entitlements.EntitlementTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Limit;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LimitsTest {

    private static final Entitlement TRANSFERS = ent("Transfers");
    private static final Entitlement BILLPAY = ent("BillPay");

    /**
     * JUnit makes a new instance for each test method, so today is fixed once per test and every
     * call in it falls on the same day.
     */
    private final EntitlementsServiceImpl service = service();
    private final Date today = new Date();

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    /** A daily limit of 100 on Payments, the parent of Transfers, through the member and consumer forms. */
    @Test
    void passesWithinTheLimitRefusesPastItAndKeepsTheRunningTotal() throws Exception {
        EntitlementGroup group = group(3, "USER");
        EntitlementGroupMember u = user(group);
        int id = Integer.parseInt(u.getId());
        try {
            admin().addGroupLimit(OPERATOR, newLimit(group, "Payments", "100", 2, 'U'));
            // The running total after each step is 60; the refused 120 leaves it at 60; the edit
            // from 60 to 30 gives 30; adding 70 gives 100, which is allowed; and 0.01 more would
            // make 100.01.
            assertTrue(service.checkLimitsAdd(u, TRANSFERS, amount("60"), today).isEmpty());
            assertRefused(25, () -> service.checkLimitsAdd(u, TRANSFERS, amount("60"), today));
            service.checkLimitsEdit(u, TRANSFERS, amount("60"), amount("30"), today, today);
            service.checkLimitsAdd(u, TRANSFERS, amount("70"), today);
            assertRefused(25, () -> service.checkLimitsAdd(u, TRANSFERS, amount("0.01"), today));
            // The delete gives 70, the consumer add of 30 gives 100 again, the consumer delete of
            // 50 gives 50, and the consumer edit from 20 to 70 gives 50 - 20 + 70 = 100, so the
            // member and consumer forms share one total.
            service.checkLimitsDelete(u, TRANSFERS, amount("30"), today);
            service.checkLimitsAddConsumer(id, id, TRANSFERS, amount("30"), today);
            assertRefused(25, () -> service.checkLimitsAddConsumer(id, id, TRANSFERS, amount("0.01"), today));
            service.checkLimitsDeleteConsumer(id, id, TRANSFERS, amount("50"), today);
            service.checkLimitsEditConsumer(id, id, TRANSFERS, amount("20"), amount("70"), today, today);
            // An edit from 0 to 0.01 adds only the difference, making 100.01, and is refused.
            assertRefused(25, () -> service.checkLimitsEditConsumer(id, id, TRANSFERS, amount("0"), amount("0.01"), today, today));
        } finally {
            delete(group);
        }
    }

    /** A group total ('G') is shared by the members, a user total ('U') is not; each day has its own. */
    @Test
    void totalsArePerUserOrGroupAndPerPeriod() throws Exception {
        EntitlementGroup group = group(3, "USER");
        EntitlementGroupMember u = user(group);
        EntitlementGroupMember v = user(group);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        Date yesterday = c.getTime();
        try {
            admin().addGroupLimit(OPERATOR, newLimit(group, "Transfers", "100", 2, 'G'));
            admin().addGroupLimit(OPERATOR, newLimit(group, "BillPay", "100", 2, 'U'));
            // Transfers are counted for the whole group: u's 70 leaves v only 30, so v's 40 would
            // make 110 and is refused.
            service.checkLimitsAdd(u, TRANSFERS, amount("70"), today);
            assertRefused(25, () -> service.checkLimitsAdd(v, TRANSFERS, amount("40"), today));
            // BillPay is counted per user, so u and v each reach 70 without affecting the other.
            service.checkLimitsAdd(u, BILLPAY, amount("70"), today);
            service.checkLimitsAdd(v, BILLPAY, amount("70"), today);
            // Yesterday has its own group total, so v's 100 there passes despite today's 70.
            service.checkLimitsAdd(v, TRANSFERS, amount("100"), yesterday);
            // An edit takes the old amount out of yesterday and puts the new one into today.
            assertRefused(25, () -> service.checkLimitsEdit(v, TRANSFERS, amount("100"), amount("40"), yesterday, today));
            service.checkLimitsEdit(v, TRANSFERS, amount("100"), amount("30"), yesterday, today);
            // This passes only because the edit took v's 100 out of yesterday, leaving 0 there.
            service.checkLimitsAdd(u, TRANSFERS, amount("100"), yesterday);
            assertRefused(25, () -> service.checkLimitsAdd(u, TRANSFERS, amount("0.01"), today));
        } finally {
            delete(group);
        }
    }

    /**
     * A per-transaction limit keeps no total and, set on one account, binds that account only; past a
     * limit that allows approval the amount passes and the limit is returned; a limit in another
     * currency counts only amounts in that currency.
     */
    @Test
    void transactionApprovalAndCurrencyLimits() throws Exception {
        EntitlementGroup group = group(3, "USER");
        EntitlementGroupMember u = user(group);
        try {
            // Period 1 with an Account object type and id ties this limit to ACC-1.
            Limit perTransfer = newLimit(group, "Transfers", "50", 1, 'U');
            perTransfer.setObjectType("Account");
            perTransfer.setObjectId("ACC-1");
            admin().addGroupLimit(OPERATOR, perTransfer);
            Limit approval = newLimit(group, "BillPay", "100", 2, 'U');
            approval.setAllowApproval(true);
            admin().addGroupLimit(OPERATOR, approval);
            Limit euros = newLimit(group, "Wires", "10", 2, 'U');
            euros.setCurrencyCode("EUR");
            admin().addGroupLimit(OPERATOR, euros);
            MultiEntitlement fromAcc1 = multi(new String[] { "Transfers" }, "Account", "ACC-1");
            // 50.01 exceeds 50 in one go, while two adds of 50 both pass because no total is kept;
            // on ACC-2 even 1000 passes.
            assertRefused(25, () -> service.checkLimitsAdd(u, fromAcc1, amount("50.01"), today));
            service.checkLimitsAdd(u, fromAcc1, amount("50"), today);
            service.checkLimitsAdd(u, fromAcc1, amount("50"), today);
            service.checkLimitsAdd(u, multi(new String[] { "Transfers" }, "Account", "ACC-2"), amount("1000"), today);
            // 150 passes the BillPay limit of 100 because that limit allows approval, and the
            // returned list holds it.
            assertEquals(List.of(approval), service.checkLimitsAdd(u, BILLPAY, amount("150"), today));
            // Without a currency the 1000 is not counted against the EUR limit; the two EUR
            // amounts of 6 reach 12, which is over 10.
            service.checkLimitsAdd(u, ent("Wires"), amount("1000"), today);
            service.checkLimitsAdd(u, ent("Wires"), amount("6"), "EUR", today);
            assertRefused(25, () -> service.checkLimitsAdd(u, ent("Wires"), amount("6"), "EUR", today));
        } finally {
            delete(group);
        }
    }
}
