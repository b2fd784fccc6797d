/*
 * Minimal ApprovalProcess that claims the single transaction type Integer.MAX_VALUE and otherwise
 * does nothing. It returns null for its entitlement and its approvable, and it ignores submitted
 * decisions.
 */
package com.sap.banking.common.provider;

import com.galtezo.approvals.interfaces.ApprovalProcess;
import com.galtezo.approvals.interfaces.IApprovable;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.approvals.ApprovalsDecision;
import com.galtezo.csil.beans.entitlements.MultiEntitlement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SampleApprovalProcessImpl implements ApprovalProcess {

	@Override
	public List<Integer> getSupportedTypes() {
		// ApprovalProcessProviderImpl matches the requested transaction type against this list, so
		// only a request for Integer.MAX_VALUE selects this process.
		List<Integer> typeList = new ArrayList<Integer>();
		typeList.add(Integer.valueOf(Integer.MAX_VALUE));
		return typeList;
	}

	public MultiEntitlement getApprovalEntitlement() {
		return null;
	}

	public void submitDecision(SecureUser secureUser, ApprovalsDecision approvalsDecision, Map<String, Object> extra) throws Exception {
	}

	public IApprovable getIApprovable(String trackingId) throws Exception {
		return null;
	}

}
