/*
 * A serializable holder of a forecasting job's identifiers, operation name, target URL and day
 * count. All of them are plain strings with one getter and one setter each and no checks.
 */
package com.sap.banking.data.analysis.jobs.beans;

import java.io.Serializable;

/**
 * A budget forecasting job to run on the data analysis server: its ID, name and operation, the
 * URL it is posted to and the number of past days of register transactions it covers.
 */
public class BudgetForecastingJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobId;
    private String jobName;
    private String jobOperationName;
    private String jobUrl;
    /**
     * The day count is a string, so a caller needing a number must parse it, and nothing here
     * rejects a non-numeric value or null.
     */
    private String days;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobOperationName() {
        return jobOperationName;
    }

    public void setJobOperationName(String jobOperationName) {
        this.jobOperationName = jobOperationName;
    }

    public String getJobUrl() {
        return jobUrl;
    }

    public void setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }
}
