/*
 * Declares one operation that builds an IReportResult of entitlement data for a member from report
 * criteria and a raw HashMap of extra values, failing with EntitlementException.
 */
package com.galtezo.efs.adapters.entitlementsReporting.interfaces;

import com.galtezo.beans.reporting.ReportCriteria;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.reporting.interfaces.IReportResult;

import java.util.HashMap;

/**
 * Adapter that produces entitlement reports.
 */
public interface EntitlementReportingAdapter {

    IReportResult getReportData(EntitlementGroupMember member, ReportCriteria criteria, HashMap extra)
            throws EntitlementException;
}
