/*
 * Builds a five-column report for one member by asking the cached entitlement adapter for the
 * member's cumulative restricted entitlements and then its cumulative limits. It adds one row for
 * each, restrictions first. Both queries receive the separate copy, so the group lookup never
 * writes into the caller's member.
 */
package com.galtezo.efs.adapters.entitlementsReporting;

import com.galtezo.beans.reporting.ReportCriteria;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.csil.beans.entitlements.Limit;
import com.galtezo.csil.beans.entitlements.Limits;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.entitlementsReporting.interfaces.EntitlementReportingAdapter;
import com.galtezo.reporting.ReportResult;
import com.galtezo.reporting.interfaces.IReportResult;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Entitlement report of a member: one row per restricted entitlement and one per limit that apply
 * to the member through its group and the groups above it, as the entitlement adapter accumulates
 * them. Columns: TYPE ("Restriction" or "Limit"), NAME (operation or limit name), OBJECT_TYPE,
 * OBJECT_ID, GROUP_ID (the group of the member, or of the limit).
 */
public class EntitlementReportingAdapterImpl implements EntitlementReportingAdapter {

    public static final String TYPE_RESTRICTION = "Restriction";
    public static final String TYPE_LIMIT = "Limit";

    /**
     * Spring injects the bean named entitlementCachedAdapterImpl, and the qualifier selects it
     * when more than one EntitlementCachedAdapter exists.
     */
    @Autowired
    @Qualifier("entitlementCachedAdapterImpl")
    private EntitlementCachedAdapter _eadapter;

    @Override
    public IReportResult getReportData(EntitlementGroupMember member, ReportCriteria criteria, HashMap extra)
            throws EntitlementException {
        ReportResult result = new ReportResult("TYPE", "NAME", "OBJECT_TYPE", "OBJECT_ID", "GROUP_ID");
        // The member's group, looked up once (on a copy) when the caller did not give it.
        EntitlementGroupMember resolved = new EntitlementGroupMember();
        resolved.set(member);
        // A group ID of zero or below counts as unset, and only then is getMember called with the
        // copy. The later queries and the restriction rows see whatever group ID the copy holds
        // afterwards.
        if (resolved.getEntitlementGroupId() <= 0) {
            _eadapter.getMember(resolved);
        }
        Entitlements restricted = _eadapter.getCumulativeEntitlements(resolved);
        // A null result adds no rows instead of failing, and the limits are still read.
        if (restricted != null) {
            for (Entitlement ent : restricted) {
                // Restriction rows take GROUP_ID from the resolved member, whereas limit rows
                // below take each limit's own group.
                result.addRow(TYPE_RESTRICTION, ent.getOperationName(), ent.getObjectType(), ent.getObjectId(),
                        resolved.getEntitlementGroupId());
            }
        }
        Limits limits = _eadapter.getCumulativeLimits(resolved);
        if (limits != null) {
            // Limits is iterated as Object elements, so each is cast. A non-Limit element would
            // raise ClassCastException out of this method.
            for (Object o : limits) {
                Limit limit = (Limit) o;
                result.addRow(TYPE_LIMIT, limit.getLimitName(), limit.getObjectType(), limit.getObjectId(),
                        limit.getGroupId());
            }
        }
        return result;
    }
}
