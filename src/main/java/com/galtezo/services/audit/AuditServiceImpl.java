/*
 * Answers audit-log queries by forwarding each request, arguments unchanged, to an injected audit
 * adapter and returning its report records as they come back.
 */
package com.galtezo.services.audit;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bcreport.ReportLogRecords;
import com.galtezo.efs.adapters.audit.interfaces.AuditAdapter;
import com.galtezo.services.audit.annotations.AuditService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@AuditService
public class AuditServiceImpl implements com.galtezo.services.audit.interfaces.AuditService {

    /**
     * Spring fills this from the bean named auditAdapterRef; both query methods call it directly,
     * so it must be injected before either runs.
     */
    @Autowired
    @Qualifier("auditAdapterRef")
    AuditAdapter auditAdapter;



    /**
     * Adds no checks of its own, such as on the start and end range; the adapter decides what
     * matches.
     */
    @Override
    public ReportLogRecords getAuditEntries(
            final SecureUser sUser,
            final String userID,
            final String agentID,
            final String agentType,
            final DateTime start,
            final DateTime end) {

       String thisMethod="AuditServiceImpl.getAuditEntries";

       return auditAdapter.getAuditEntries(sUser, userID, agentID, agentType, start, end);
    }

	/**
	 * Looks up one transaction's audit history by its tracking id through the same adapter.
	 */
	@Override
	public ReportLogRecords getAuditHistoryByTrackingId(SecureUser sUser,
			String tranId) {
		   
		   String thisMethod="AuditServiceImpl.getAuditEntries";

	       return auditAdapter.getAuditHistoryByTrackingId(sUser, tranId);
	}

}
