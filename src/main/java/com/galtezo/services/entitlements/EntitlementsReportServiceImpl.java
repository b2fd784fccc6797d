/*
 * Returns entitlement report data and decides whether a user may run a given report type.
 * getReportData asks the reporting adapter only after the cached adapter confirms the group member
 * exists, and otherwise returns null. checkReportTypeEntitlement looks up a clone of the default
 * ReportCriteria for the report type in reportDefaultConfig, which the framework sets, then
 * evaluates its EntitlementExpression tree recursively. Leaves are checked against the restricted
 * list for bank employees (user type 2) and through EntitlementsService for everyone else.
 */
package com.galtezo.services.entitlements;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.reporting.ReportCriteria;
import com.galtezo.csil.beans.entitlements.Entitlement;
import com.galtezo.csil.beans.entitlements.EntitlementExpression;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.Entitlements;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementCachedAdapter;
import com.galtezo.efs.adapters.entitlementsReporting.interfaces.EntitlementReportingAdapter;
import com.galtezo.reporting.interfaces.IReportResult;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsReportService;
import com.galtezo.services.entitlements.interfaces.EntitlementsService;
import com.galtezo.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** Entitlements Report Service Implementation

 */
public class EntitlementsReportServiceImpl implements EntitlementsReportService {

    /**
     * Variables and constants
     */
    private HashMap reportDefaultConfig = null;

    /**
     * The reporting adapter runs the actual report query in getReportData.
     */
    @Autowired
    @Qualifier("entitlementReportingAdapterRef")
    private EntitlementReportingAdapter _eRepAdapter;

    /**
     * Used here only to confirm that the group member exists before any report data is fetched.
     */
    @Autowired
    @Qualifier("entitlementCachedAdapterImpl")
    private EntitlementCachedAdapter _eadapter;

    //The key for the default report criteria map
    private static final String KEY_DEFAULT = "default";

    /**
     * Called for leaf checks on users who are not bank employees.
     */
    @Autowired
    @Qualifier("entitlementsServiceRef")
    private EntitlementsService entitlementsService;

    /**
     * Resolves a user's group member, and for bank employees their restricted entitlements.
     */
    @Autowired
    @Qualifier("entitlementsAdminServiceRef")
    private EntitlementsAdminService entitlementsAdminService;

    /**
     * Error code thrown when a leaf expression for a bank employee has no operation name.
     */
    public static final int BC_REPORT_NOT_ENTITLED = 27;


    /**
     * Returns the stored map reference itself.
     */
    public HashMap getReportDefaultConfig() {
        return reportDefaultConfig;
    }

    /**
     * Method used by the framework to set the default values for the report criteria.
     *
     * @param hmReportCrit <code>java.util.HashMap</code> object containing the default values
     *                     for the report criteria.
     */
    public void setReportDefaultConfig(HashMap hmReportCrit) {
        // The map is stored by reference; checkReportTypeEntitlement expects the key "default" to
        // map to a map of report type to ReportCriteria.
        reportDefaultConfig = hmReportCrit;
    }

    public EntitlementReportingAdapter getEntitlementReportingAdapter() {
        return _eRepAdapter;
    }

    public IReportResult getReportData(EntitlementGroupMember EGM,
                                       ReportCriteria entRepCrit,
                                       HashMap hmExtraArgs)
            throws EntitlementException {
        IReportResult reportResult = null;
        // A member that is not verified skips the adapter entirely, and the method returns null
        // rather than throwing.
        boolean isVerified = _eadapter.verifyMemberExists(EGM);
        if (isVerified) {
            reportResult = _eRepAdapter.getReportData(EGM, entRepCrit, hmExtraArgs);
        }
        return (reportResult);
    }

    public boolean checkReportTypeEntitlement(SecureUser user, String reportType, boolean throwException)
            throws EntitlementException {
        final String method = "EntitlementsReportServiceImpl.checkReportTypeEntitlement";
        ReportCriteria rc = null;
        try {

            HashMap rdc = this.getReportDefaultConfig();
            HashMap def = null;
            if (rdc != null) {
                def = (HashMap) rdc.get(KEY_DEFAULT);
                // If the report type has no entry, get returns null and the clone call throws;
                // that exception, or a ClassCastException from a wrongly typed entry, is caught
                // below and wrapped with code 46.
                rc = (ReportCriteria) ((ReportCriteria) def.get(reportType)).clone();
            }
        } catch (Exception ex) {
            String em = "No default report criteria found for report type" + reportType;
            throw new EntitlementException(ex, method, 46, em);
        }
        // A criteria with no expression places no restriction, so the method returns true.
        EntitlementExpression entExp = rc.getEntitlementExpression();
        if (entExp != null) {
            return (checkEntitlementExpression(user, entExp));

        } else {
            return true;
        }
    }

    /**
     * Operation 1 is AND and stops at the first false child; operation 0 is OR and stops at the
     * first true child; operation 2 is a leaf; any other code throws with code 45. With no
     * children, AND gives true and OR gives false. Example: AND(leaf A, OR(leaf B, leaf C)) with A
     * granted, B denied and C granted evaluates to true.
     */
    private boolean checkEntitlementExpression(SecureUser user, EntitlementExpression entExp)
            throws EntitlementException {
        int operation = entExp.getOperation();
        if (operation == 1) {
            // All of the children must be true.
            ArrayList children = entExp.getChildren();
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                EntitlementExpression childExp = (EntitlementExpression) iter.next();
                if (!checkEntitlementExpression(user, childExp)) {
                    return false;
                }
            }
            return true;
        } else if (operation == 0) {
            // One of the children must be true.
            ArrayList children = entExp.getChildren();
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                EntitlementExpression childExp = (EntitlementExpression) iter.next();
                if (checkEntitlementExpression(user, childExp)) {
                    return true;
                }
            }
            return false;
        } else if (operation == 2) {
            // Need to do the entitlement check.
            // Assume that the first child is the operation_name.
            String opName = (String) entExp.getChildren().get(0);

            // if user is a bank employee, uses the restricted entitlement instead
            boolean isBankEmployee = (user.getUserType() == 2);

            if (isBankEmployee) {
                return (checkBCRestrictedEntitlement(user, opName));
            } else {
                // default / normal consumer report entitlement check
                Entitlement ent = new Entitlement(opName, null, null);

                EntitlementGroupMember member = entitlementsAdminService.getEntitlementGroupMember(user);
                return entitlementsService.checkEntitlement(member, ent);
            }
        } else {
            throw new EntitlementException("When evaluating an EntitlementExpression, unsupported " +
                    "operation was encountered.", 45);
        }
    }

    /**
     * Checks the report operation against the user's restricted entitlements.
     *
     * @param sUser     current user
     * @param reportEnt operation name required by the report
     * @return false if the operation is among the restricted entitlements, otherwise true
     * @throws EntitlementException if no operation name is given
     */
    private boolean checkBCRestrictedEntitlement(SecureUser sUser, String reportEnt)
            throws EntitlementException {
        // A missing or empty operation name is an error here, not a denial, and throws code 27.
        final String thisMethod = "checkBCRestrictedEntitlement";
        boolean isEntitled = true;
        String _operationName = reportEnt;

        if (_operationName == null || _operationName.equals(""))
        {
            String errorMsg = "Unable to get entitlement for this report.";

            // no operation is specified
            throw new EntitlementException(thisMethod,
                    BC_REPORT_NOT_ENTITLED,
                    errorMsg);
        } else {
            Entitlement ent;
            EntitlementGroupMember member = entitlementsAdminService.getEntitlementGroupMember(sUser);

            String operationName = null;
            boolean opNameMatches;

            // The restricted entitlements are looked up for the member together with the user's
            // entitlement ID.
            Entitlements rsEntitlements = entitlementsAdminService.getRestrictedEntitlements(member, sUser.getEntitlementID());

            // The update clause sets isEntitled to the negation of the last match, and the
            // condition stops as soon as it turns false. An empty restricted list therefore grants
            // access. Example: restricted {X, Y} and a report needing Y: after X isEntitled stays
            // true, after Y it becomes false, and the method returns false.
            for (Iterator rsEntItor = rsEntitlements.iterator(); isEntitled && rsEntItor.hasNext();
                 isEntitled = (!opNameMatches)) {
                ent = (Entitlement) rsEntItor.next();
                operationName = ent.getOperationName();

                opNameMatches = Strings.areStringsEqual(_operationName, operationName);
            }
            return (isEntitled);
        }
    }
}
