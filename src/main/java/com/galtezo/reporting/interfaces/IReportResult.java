package com.galtezo.reporting.interfaces;

/**
 * The result of a report run.
 */
public interface IReportResult {
}
