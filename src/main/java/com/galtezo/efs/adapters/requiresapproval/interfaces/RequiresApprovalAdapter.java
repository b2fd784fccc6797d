/*
 * Declares the requires-approval operations, each offered both for a whole entitlement group,
 * given by its int id, and for a single group member. Setting and removing take a list of
 * settings. Lookups return either the one setting matching a search bean or all settings of a
 * member. Every operation except the validity check declares EntitlementException.
 */
package com.galtezo.efs.adapters.requiresapproval.interfaces;

import com.galtezo.beans.requiresapproval.ReqApprTypePropertyLists;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.beans.requiresapproval.RequiresApprovalSearchBean;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the requires-approval settings of entitlement groups and members, and for the
 * requires-approval types with their properties.
 */
public interface RequiresApprovalAdapter {

    /**
     * Looks up types by one property name and value; the overload below takes a raw map of several
     * properties.
     */
    ReqApprTypePropertyLists getReqApprTypesWithProperties(String propName, String propValue)
            throws EntitlementException;

    ReqApprTypePropertyLists getReqApprTypesWithProperties(HashMap properties) throws EntitlementException;

    void setRequiresApprovalSettings(int groupId, List reqApprList) throws EntitlementException;

    void setRequiresApprovalSettings(EntitlementGroupMember member, List reqApprList) throws EntitlementException;

    /**
     * Only the group form has the bRemoveMembers flag; the member form below takes no such flag.
     */
    void removeRequiresApproval(int groupId, List reqApprList, boolean bRemoveMembers) throws EntitlementException;

    void removeRequiresApproval(EntitlementGroupMember member, List reqApprList) throws EntitlementException;

    boolean checkRequiresApprovalIsValid(RequiresApprovalBean beanToTest);

    RequiresApprovalBean getRequiresApprovalSetting(RequiresApprovalSearchBean searchBean)
            throws EntitlementException;

    ArrayList<RequiresApprovalBean> getRequiresApprovalSettings(EntitlementGroupMember member)
            throws EntitlementException;
}
