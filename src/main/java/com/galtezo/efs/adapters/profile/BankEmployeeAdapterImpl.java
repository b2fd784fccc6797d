/*
 * Lists bank employees, optionally narrowed to a set of affiliate bank IDs, or finds one employee
 * by ID. The public methods build the SQL and its parameter and hand them to a private reader. The
 * reader takes a pooled read connection, binds either an integer array or a single ID to the one
 * placeholder, and returns a BankEmployees list. Each entry carries only its ID and a locale.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.bankemployee.BankEmployees;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.annotations.ProfileAdapterComponent;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.BankEmployeeAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;

/**
 * Reads the bank employees from the bank_employee table, where an affiliate bank ID of 0 marks an
 * employee of no particular affiliate bank.
 */
@ProfileAdapterComponent
public class BankEmployeeAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements BankEmployeeAdapter {

    private static final String SQL_GET_EMPLOYEES = "SELECT employee_id FROM bank_employee";

    /**
     * The employees of the affiliate banks set on the criteria (all employees when none are set),
     * in the order of their IDs.
     */
    @Override
    public BankEmployees getBankEmployeeList(SecureUser sUser, BankEmployee criteria) throws ProfileException {
        // A null criteria object or an empty ID list leaves ids null, which selects every
        // employee.
        List bankIds = criteria == null ? null : criteria.getAffiliateBankIds();
        Integer[] ids = null;
        if (bankIds != null && !bankIds.isEmpty()) {
            ids = new Integer[bankIds.size()];
            for (int i = 0; i < ids.length; i++) {
                // Each entry is turned into text, trimmed and parsed, so " 12 " becomes 12. A
                // non-numeric entry throws NumberFormatException here, before the try below, so it
                // is not wrapped in ProfileException.
                ids[i] = Integer.valueOf(String.valueOf(bankIds.get(i)).trim());
            }
        }
        // With IDs the SQL becomes "... WHERE affiliate_bank_id = ANY (?) ORDER BY employee_id".
        // The whole list is bound as one SQL array, so the database must accept an array parameter
        // there.
        String sql = SQL_GET_EMPLOYEES + (ids != null ? " WHERE affiliate_bank_id = ANY (?)" : "") + " ORDER BY employee_id";
        // The locale given to each returned employee comes from the user, or from the JVM default
        // when no user is passed.
        return read("BankEmployeeAdapterImpl.getBankEmployeeList", sql, ids, null,
                sUser == null ? Locale.getDefault() : sUser.getLocale());
    }

    /**
     * The employee with the ID of the given one, or null when there is none.
     */
    @Override
    public BankEmployee getBankEmployeeById(BankEmployee employee) throws ProfileException {
        Integer employeeId;
        try {
            // A null or non-numeric ID makes the parse fail. That case returns null instead of
            // querying or throwing.
            employeeId = Integer.valueOf(String.valueOf(employee.getId()).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        BankEmployees found = read("BankEmployeeAdapterImpl.getBankEmployeeById",
                SQL_GET_EMPLOYEES + " WHERE employee_id = ?", null, employeeId, Locale.getDefault());
        return found.isEmpty() ? null : found.get(0);
    }

    private BankEmployees read(String method, String sql, Integer[] bankIds, Integer employeeId, Locale locale)
            throws ProfileException {
        BankEmployees employees = new BankEmployees();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getUCReadConnectionIfSupported(poolName);
            stmt = DBUtil.prepareStatement(con, sql);
            // Both bindings use index 1 because each query has a single placeholder. The two
            // public callers pass either bankIds or employeeId, never both.
            if (bankIds != null) {
                stmt.setArray(1, con.createArrayOf("integer", bankIds));
            }
            if (employeeId != null) {
                stmt.setInt(1, employeeId);
            }
            rs = DBUtil.executeQuery(stmt, sql);
            while (rs.next()) {
                BankEmployee employee = new BankEmployee(locale);
                // The integer column is stored as a string ID, so 7 becomes "7".
                employee.setId(String.valueOf(rs.getInt("employee_id")));
                employees.add(employee);
            }
        } catch (Exception e) {
            // Any failure, including array creation or connection errors, is wrapped with the
            // caller's label and code 1.
            throw new ProfileException(method, 1, "Reading the bank employees failed", e);
        } finally {
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
        return employees;
    }
}
