package com.sap.banking.common.auditlog.interfaces;

/**
 * Service that writes audit log entries, cleans up old ones and preloads them into the cache.
 * Nothing in this program calls its operations through this type, so it declares none.
 */
public interface AuditLogService {
}
