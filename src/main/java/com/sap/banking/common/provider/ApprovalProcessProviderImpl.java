package com.sap.banking.common.provider;

import com.galtezo.approvals.interfaces.ApprovalProcess;
import com.sap.banking.common.provider.interfaces.ApprovalProcessProvider;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is to deal with providing different approval processes based on different
 * transaction types.
 *
 */
public class ApprovalProcessProviderImpl implements ApprovalProcessProvider{
	
	/**
	 * This dependency is optional. Without an "approvalProcesses" bean the list stays null and
	 * getApprovalProcess always returns null.
	 */
	@SuppressWarnings("SpringJavaAutowiringInspection")
	//Optional dependency
	@Autowired(required=false)
	@Resource(name = "approvalProcesses")
	private List<ApprovalProcess> approvalProcesses;
	
	/**
	 * Get the approval process according to the transaction type
	 *
	 * @param transactionType The type of the transaction
	 * <hr>
	 * @return The approval process
	 */
	public ApprovalProcess getApprovalProcess(int transactionType) {
		// The first process in list order that declares the type wins. Processes returning null
		// supported types are skipped, and null is returned when nothing matches.
		if (approvalProcesses != null) {
			for (ApprovalProcess approvalSupport : approvalProcesses) {
				List<Integer> supportedTypes = approvalSupport.getSupportedTypes();
				if (supportedTypes != null) {
					for (Integer type : supportedTypes) {
						if (transactionType == type.intValue()) {
							return approvalSupport;
						}
					}
				}
			}
		}
		return null;
	}
}
