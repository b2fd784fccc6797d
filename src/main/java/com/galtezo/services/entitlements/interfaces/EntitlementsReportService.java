package com.galtezo.services.entitlements.interfaces;

/**
 * Service for entitlement reports and report-type entitlement checks.
 */
public interface EntitlementsReportService {
}
