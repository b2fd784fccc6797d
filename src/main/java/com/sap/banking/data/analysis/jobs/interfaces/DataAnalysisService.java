package com.sap.banking.data.analysis.jobs.interfaces;

/**
 * Service running data analysis jobs on the register transactions.
 */
public interface DataAnalysisService {
}
