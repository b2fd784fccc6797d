/*
 * A typed ArrayList of AuditLogRecord that adds no sorting or behavior of its own.
 */
package com.galtezo.beans.bcreport;

import com.galtezo.util.logging.AuditLogRecord;

import java.util.ArrayList;

/**
 * The audit log records of a report, in the order the audit adapter returns them.
 */
public class ReportLogRecords extends ArrayList<AuditLogRecord> {

    private static final long serialVersionUID = 1L;
}
