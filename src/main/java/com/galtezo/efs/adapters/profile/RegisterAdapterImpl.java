/*
 * Reads and writes register data through JDBC on the connection pool named by super.poolName:
 * per-user transaction counts over a date range, a user's transactions in a range, a transaction's
 * category, the user who owns a transaction, and serialized category budgets. Each method opens
 * its own connection and statement through DBUtil, runs one SQL statement and closes them in a
 * finally block. Calls share no state beyond the pool name and the injected serialization service.
 * Any exception is passed to Profile.handleError with a method name that identifies the call.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.register.Budget;
import com.galtezo.beans.register.RegisterTransaction;
import com.galtezo.beans.register.RegisterTransactions;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.RegisterAdapter;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.common.serialization.interfaces.SerializationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Register adapter on the program's database: the register transactions of the users
 * (REG_TRANSACTION, one row per transaction, keyed by its register id) and the category budgets
 * added for them (REG_CATEGORY_BUDGET).
 */
public class RegisterAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements RegisterAdapter {

    /** Property of a register transaction naming its account; ALL_ACCOUNTS selects every account. */
    public static final String ACCOUNT = "ACCOUNT";

    /**
     * The code compares this text with equals and never stores it: an ACCOUNT property holding it
     * turns the account filter off, just as a missing property does.
     */
    public static final String ALL_ACCOUNTS = "ALL_ACCOUNTS";

    /** Property of a register transaction holding its category id. */
    public static final String CATEGORY_ID = "CATEGORY_ID";

    /** Property of a register transaction holding its date, as a JDBC timestamp string. */
    public static final String DATE = "DATE";

    /** Error code of a register id that names no transaction. */
    private static final int ERROR_NO_TRANSACTION = 2;

    /**
     * Both date bounds are inclusive, and each row gives one DIRECTORY_ID with the number of its
     * transactions in the range.
     */
    private static final String SQL_COUNT_BY_USER = "select DIRECTORY_ID, count(*) from REG_TRANSACTION"
            + " where TRAN_DATE >= ? and TRAN_DATE <= ? group by DIRECTORY_ID";

    /**
     * getRegisterTransactions extends this base query with optional clauses; its three
     * placeholders are the directory id, then the start and end of the inclusive date range.
     */
    private static final String SQL_GET_TRANSACTIONS = "select REGISTER_ID, ACCOUNT_ID, CATEGORY_ID, TRAN_DATE"
            + " from REG_TRANSACTION where DIRECTORY_ID = ? and TRAN_DATE >= ? and TRAN_DATE <= ?";

    /**
     * The statement matches on REGISTER_ID, so the updated row count shows whether the transaction
     * exists.
     */
    private static final String SQL_UPDATE_CATEGORY = "update REG_TRANSACTION set CATEGORY_ID = ? where REGISTER_ID = ?";

    private static final String SQL_GET_DIRECTORY_ID = "select DIRECTORY_ID from REG_TRANSACTION where REGISTER_ID = ?";

    /**
     * The statement only inserts and never changes an existing budget row.
     */
    private static final String SQL_ADD_BUDGET = "insert into REG_CATEGORY_BUDGET (DIRECTORY_ID, CATEGORY_ID, CREATED_DATE, BUDGET)"
            + " values (?, ?, ?, ?)";

    /**
     * Turns a Budget into the bytes stored in the BUDGET column.
     */
    @Autowired
    private SerializationService serializationService;

    /**
     * Counts the transactions of every user between the two dates, not only those of secureUser.
     * Each key is a DIRECTORY_ID as decimal text and each value its count, so rows (7, 3) and (12,
     * 1) give {"7"=3, "12"=1}. A user with no transaction in the range is absent from the map
     * rather than mapped to zero.
     */
    @Override
    public Map<String, Integer> getRegisterTransactionsCountByUser(SecureUser secureUser, Date fromDate, Date toDate)
            throws ProfileException {
        String thisMethod = "RegisterAdapter.getRegisterTransactionsCountByUser";
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_COUNT_BY_USER);
            stmt.setTimestamp(1, new Timestamp(fromDate.getTime()));
            stmt.setTimestamp(2, new Timestamp(toDate.getTime()));
            rs = DBUtil.executeQuery(stmt, SQL_COUNT_BY_USER);
            while (rs.next()) {
                counts.put(String.valueOf(rs.getInt(1)), rs.getInt(2));
            }
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            // Releases the connection, statement and result set whether the query succeeded or
            // failed.
            DBUtil.closeAll(super.poolName, con, stmt, rs);
        }
        return counts;
    }

    /**
     * The list's first transaction holds the criteria: its ACCOUNT property names the account, or
     * ALL_ACCOUNTS (or nothing) for all of them. The list is then replaced by the user's matching
     * transactions, each with its register id and its ACCOUNT, CATEGORY_ID and DATE properties.
     * Without allTransactions only the transactions that have no category yet are given.
     */
    @Override
    public void getRegisterTransactions(RegisterTransactions registerTransactions, DateTime fromDate, DateTime toDate,
            boolean allTransactions, SecureUser secureUser) throws ProfileException {
        String thisMethod = "RegisterAdapter.getRegisterTransactions";
        // The criteria are read before the list is cleared, and an empty list means no account
        // filter.
        String account = registerTransactions.isEmpty() ? null : registerTransactions.get(0).get(ACCOUNT);
        StringBuilder sql = new StringBuilder(SQL_GET_TRANSACTIONS);
        // An ACCOUNT of "ALL_ACCOUNTS", or no ACCOUNT property, gives false and no account clause,
        // while "12345" gives true.
        boolean byAccount = account != null && !ALL_ACCOUNTS.equals(account);
        if (byAccount) {
            // This clause is appended before the category clause, which has no placeholder, so the
            // account is always parameter 4, after the three of the base query.
            sql.append(" and ACCOUNT_ID = ?");
        }
        if (!allTransactions) {
            sql.append(" and CATEGORY_ID is null");
        }
        // The register id orders transactions that share a timestamp, so the result order is
        // repeatable.
        sql.append(" order by TRAN_DATE, REGISTER_ID");
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, sql.toString());
            // The user's profile id is matched against DIRECTORY_ID.
            stmt.setInt(1, secureUser.getProfileID());
            stmt.setTimestamp(2, new Timestamp(fromDate.getTimeInMillis()));
            stmt.setTimestamp(3, new Timestamp(toDate.getTimeInMillis()));
            if (byAccount) {
                stmt.setString(4, account);
            }
            rs = DBUtil.executeQuery(stmt, sql.toString());
            // The list is cleared only after the query has run, so a failure before this point
            // leaves the criteria transaction in the list.
            registerTransactions.clear();
            while (rs.next()) {
                RegisterTransaction transaction = new RegisterTransaction();
                transaction.setRegisterId(rs.getInt("REGISTER_ID"));
                transaction.set(ACCOUNT, rs.getString("ACCOUNT_ID"));
                int categoryId = rs.getInt("CATEGORY_ID");
                // getInt gives 0 for SQL NULL, so wasNull is checked to keep CATEGORY_ID null, not
                // "0", for an uncategorized transaction.
                transaction.set(CATEGORY_ID, rs.wasNull() ? null : String.valueOf(categoryId));
                // Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff.
                transaction.set(DATE, String.valueOf(rs.getTimestamp("TRAN_DATE")));
                registerTransactions.add(transaction);
            }
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt, rs);
        }
    }

    /**
     * Sets the category of the transaction with the transaction's register id to its CATEGORY_ID
     * property (none when the property is not set).
     */
    @Override
    public void updateRegisterTransactionCategoryId(RegisterTransaction registerTransaction) throws ProfileException {
        String thisMethod = "RegisterAdapter.updateRegisterTransactionCategoryId";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String categoryId = registerTransaction.get(CATEGORY_ID);
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_UPDATE_CATEGORY);
            // An absent property clears the category. Otherwise the text is trimmed and parsed, so
            // " 42 " becomes 42, and non-numeric text raises NumberFormatException, which reaches
            // the catch below.
            if (categoryId == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, Integer.parseInt(categoryId.trim()));
            }
            stmt.setInt(2, registerTransaction.getRegisterIdValue());
            // One row is expected per register id; any other count, such as 0 for an unknown id,
            // is reported with ERROR_NO_TRANSACTION.
            if (DBUtil.executeUpdate(stmt, SQL_UPDATE_CATEGORY) != 1) {
                Profile.handleError(thisMethod, "No register transaction " + registerTransaction.getRegisterIdValue(),
                        ERROR_NO_TRANSACTION);
            }
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt);
        }
    }

    /**
     * Looks up the DIRECTORY_ID of one transaction. getRegisterTransactions matches this same
     * column against a user's profile id, so the result is the id of the user who owns the
     * transaction.
     */
    @Override
    public int getDirectoryId(int registerId) throws ProfileException {
        String thisMethod = "RegisterAdapter.getDirectoryId";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int directoryId = 0;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_GET_DIRECTORY_ID);
            stmt.setInt(1, registerId);
            rs = DBUtil.executeQuery(stmt, SQL_GET_DIRECTORY_ID);
            // An unknown register id is reported with ERROR_NO_TRANSACTION.
            if (!rs.next()) {
                Profile.handleError(thisMethod, "No register transaction " + registerId, ERROR_NO_TRANSACTION);
            }
            directoryId = rs.getInt(1);
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt, rs);
        }
        return directoryId;
    }

    /**
     * Records the budget of the category for the user (its profile id), serialized, with the time it
     * was added.
     */
    @Override
    public void addRegisterCategoryBudget(int categoryId, SecureUser secureUser, Budget budget) throws ProfileException {
        String thisMethod = "RegisterAdapter.addRegisterCategoryBudget";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, SQL_ADD_BUDGET);
            stmt.setInt(1, secureUser.getProfileID());
            stmt.setInt(2, categoryId);
            // The time the budget was added comes from DBUtil, not from the budget.
            stmt.setTimestamp(3, DBUtil.getCurrentTimestamp());
            // The whole Budget is stored as serialized bytes, so reading it back needs the same
            // SerializationService format.
            stmt.setBytes(4, serializationService.serialize(budget));
            DBUtil.executeUpdate(stmt, SQL_ADD_BUDGET);
        } catch (Exception ex) {
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt);
        }
    }
}
