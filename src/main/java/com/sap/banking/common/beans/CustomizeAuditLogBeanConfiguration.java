/*
 * Plain bean holding a list of audit message names for one customer.
 */
package com.sap.banking.common.beans;

import java.util.List;

/**
 * A customer's configuration bean listing the audit messages it customizes.
 */
public class CustomizeAuditLogBeanConfiguration {

    /**
     * Null until set; the list is stored and returned as the same object, not copied.
     */
    private List<String> auditMessages;

    public List<String> getAuditMessages() {
        return auditMessages;
    }

    public void setAuditMessages(List<String> auditMessages) {
        this.auditMessages = auditMessages;
    }
}
