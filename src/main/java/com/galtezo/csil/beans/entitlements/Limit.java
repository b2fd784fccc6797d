/*
 * Holds one limit as a mutable bean with defaults of a per-transaction period (1) and a per-user
 * running total ('U'); amount, currency and object stay null until set. equals compares name,
 * group, object type and ID, member ID, member type and period, but not amount, currency, flags,
 * limitId or memberSubType, so two limits that differ only in amount are equal. hashCode covers a
 * subset of those fields, which keeps it consistent with equals.
 */
package com.galtezo.csil.beans.entitlements;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * A transaction limit of an entitlement group (or of one member of it, when the member fields are
 * set), named by its limit type and optionally bound to one object given by its type and ID. The
 * amount is the most that may be moved in one period: 1 per transaction, 2 per day, 3 per week,
 * 4 per month. The running total of a period is kept per user ('U') or for the whole group ('G').
 * A limit in one currency applies to transactions in that currency only, unless it is cross
 * currency. A transaction past a limit that allows approval is handed back for approval instead
 * of being refused. Two limits are equal when name, group, member, object and period are equal.
 */
public class Limit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String limitName;
    private int groupId;
    private String objectType;
    private String objectId;
    /**
     * Not part of equals or hashCode, so two stored limits with different IDs but the same key
     * fields compare equal.
     */
    private int limitId;
    private String memberId;
    private String memberType;
    private String memberSubType;
    /**
     * BigDecimal, so compare amounts with compareTo: equals treats 100 and 100.00 as different.
     */
    private BigDecimal amount;
    /**
     * Starts at 1 so a limit built without setPeriod counts per transaction; the setter accepts
     * any int, not only 1 to 4.
     */
    private int period = 1;
    private String currencyCode;
    private boolean crossCurrency;
    private boolean allowApproval;
    /**
     * Starts as 'U'; setRunningTotalType accepts any char and does not restrict it to 'U' or 'G'.
     */
    private char runningTotalType = 'U';

    public String getLimitName() {
        return limitName;
    }

    public void setLimitName(String limitName) {
        this.limitName = limitName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getLimitId() {
        return limitId;
    }

    public void setLimitId(int limitId) {
        this.limitId = limitId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberSubType() {
        return memberSubType;
    }

    public void setMemberSubType(String memberSubType) {
        this.memberSubType = memberSubType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isCrossCurrency() {
        return crossCurrency;
    }

    public void setCrossCurrency(boolean crossCurrency) {
        this.crossCurrency = crossCurrency;
    }

    public boolean isAllowApproval() {
        return allowApproval;
    }

    public void setAllowApproval(boolean allowApproval) {
        this.allowApproval = allowApproval;
    }

    public char getRunningTotalType() {
        return runningTotalType;
    }

    public void setRunningTotalType(char runningTotalType) {
        this.runningTotalType = runningTotalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Limit)) {
            return false;
        }
        Limit other = (Limit) o;
        // Compares the two ints first as a cheap filter, e.g. limits in groups 4 and 5 differ at
        // once. memberSubType is not compared, so member limits that differ only in sub type are
        // equal.
        return groupId == other.groupId && period == other.period && Objects.equals(limitName, other.limitName)
                && Objects.equals(objectType, other.objectType) && Objects.equals(objectId, other.objectId)
                && Objects.equals(memberId, other.memberId) && Objects.equals(memberType, other.memberType);
    }

    @Override
    public int hashCode() {
        // Leaves out memberType, which equals checks; equal limits still hash alike because every
        // hashed field is one equals compares.
        return Objects.hash(limitName, groupId, objectType, objectId, period, memberId);
    }
}
