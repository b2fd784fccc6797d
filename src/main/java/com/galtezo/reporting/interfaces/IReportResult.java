/*
 * Two getters; a row's value at index i belongs to the column name at index i.
 */
package com.galtezo.reporting.interfaces;

import java.util.List;

/**
 * The result of a report run: named columns and rows of values in column order.
 */
public interface IReportResult {

    List<String> getColumns();

    List<List<Object>> getRows();
}
