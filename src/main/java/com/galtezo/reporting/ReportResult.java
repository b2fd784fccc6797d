/*
 * Stores the report's columns and rows in lists; nothing checks that a row's length matches the
 * column count.
 */
package com.galtezo.reporting;

import com.galtezo.reporting.interfaces.IReportResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A report result held in memory: the column names and the rows added in order.
 */
public class ReportResult implements IReportResult, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> columns;

    private final List<List<Object>> rows = new ArrayList<List<Object>>();

    public ReportResult(String... columns) {
        // Arrays.asList keeps a fixed-size view of the given array, so later changes to that array
        // show through.
        this.columns = Arrays.asList(columns);
    }

    /**
     * Adds a row; its values are in column order.
     */
    public void addRow(Object... values) {
        rows.add(Arrays.asList(values));
    }

    @Override
    public List<String> getColumns() {
        return columns;
    }

    @Override
    public List<List<Object>> getRows() {
        // Returns the live list, so callers see rows added afterwards and can also change it.
        return rows;
    }
}
