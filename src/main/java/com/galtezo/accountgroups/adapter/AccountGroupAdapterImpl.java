/*
 * Stores and reads a business's account groups in two tables through DBUtil and a named connection
 * pool. initialize must run first, because every method passes poolName, which stays null until
 * then. Each write method opens its own connection, runs all its statements on it, and then
 * commits or rolls back; addAccounts and deleteAccounts work on the caller's connection. Read
 * methods build their result while the connection is open, then close the connection, statement
 * and result set in finally. Every unexpected failure passes through failure, which logs it and
 * wraps it with code 2.
 */
package com.galtezo.accountgroups.adapter;

import com.galtezo.accountgroups.adapter.interfaces.AccountGroupAdapter;
import com.galtezo.beans.accountgroups.BusinessAccountGroup;
import com.galtezo.beans.accountgroups.BusinessAccountGroups;
import com.galtezo.util.beans.accountgroups.BusinessAccountGroupException;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Account group adapter on the database: a group is a row of account_group (ID, business directory
 * ID, name) and its accounts are rows of account_group_acct. Group IDs come from DBUtil.getNextId
 * under the name "account_group_id".
 */
public class AccountGroupAdapterImpl implements AccountGroupAdapter {

	private static final String SQL_ADD_GROUP = "INSERT INTO account_group (account_group_id, bus_dir_id, name) VALUES (?,?,?)";
	private static final String SQL_MOD_GROUP = "UPDATE account_group SET name = ? WHERE account_group_id = ?";
	private static final String SQL_DEL_GROUP = "DELETE FROM account_group WHERE account_group_id = ?";
	private static final String SQL_ADD_ACCT = "INSERT INTO account_group_acct (account_group_id, account_id) VALUES (?,?)";
	private static final String SQL_DEL_ACCTS = "DELETE FROM account_group_acct WHERE account_group_id = ?";
	/**
	 * The LEFT JOIN keeps a group with no accounts as one row with a null account_id. Ordering by
	 * group ID keeps each group's rows together and fixes the order of the returned list.
	 */
	private static final String SQL_GET_GROUPS = "SELECT g.account_group_id, g.name, a.account_id FROM account_group g "
			+ "LEFT JOIN account_group_acct a ON a.account_group_id = g.account_group_id WHERE g.bus_dir_id = ? "
			+ "ORDER BY g.account_group_id, a.account_id";
	/**
	 * Left open after "IN ("; getAccountGroupsIds appends one placeholder per account and the
	 * closing parenthesis. The inner join matches only groups holding at least one of the
	 * accounts, and DISTINCT returns a group once even when it holds several of them.
	 */
	private static final String SQL_GET_GROUP_IDS = "SELECT DISTINCT g.account_group_id FROM account_group g, account_group_acct a "
			+ "WHERE a.account_group_id = g.account_group_id AND g.bus_dir_id = ? AND a.account_id IN (";

	private static final Logger logger = LoggerFactory.getLogger(AccountGroupAdapterImpl.class);

	/** Name of the registered connection pool. */
	private String poolName = null;

	@Autowired
	private DatasourceConfigService datasourceConfigService;

	@Autowired
	private DataSource dataSource;

	/**
	 * Registers the data source with the connection pool.
	 */
	public void initialize() {
		// Must be called before any other method: the returned pool name is what every DBUtil call
		// here uses to get and close connections.
		poolName = ConnectionPool.registerDataSource(dataSource, datasourceConfigService.getDbType());
	}

	/**
	 * Returns the IDs of the directory's groups that hold at least one of the accounts, as decimal
	 * strings in ascending group order. A null or empty list returns an empty list without
	 * touching the database.
	 */
	@Override
	public ArrayList getAccountGroupsIds(int businessDirectoryId, ArrayList accountIds)
			throws BusinessAccountGroupException {
		final String thisMethod = "AccountGroupAdapterImpl.getAccountGroupsIds";
		ArrayList<String> groupIds = new ArrayList<String>();
		if (accountIds == null || accountIds.isEmpty()) {
			return groupIds;
		}
		StringBuilder sql = new StringBuilder(SQL_GET_GROUP_IDS);
		for (int i = 0; i < accountIds.size(); i++) {
			// One placeholder per account, so for three accounts the statement ends with IN
			// (?,?,?) ORDER BY g.account_group_id.
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(") ORDER BY g.account_group_id");
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, sql.toString());
			stmt.setInt(1, businessDirectoryId);
			for (int i = 0; i < accountIds.size(); i++) {
				// Parameter 1 is the directory ID, so account i binds at i + 2. Each element goes
				// through String.valueOf, so a null element binds the text "null".
				stmt.setString(i + 2, String.valueOf(accountIds.get(i)));
			}
			rs = DBUtil.executeQuery(stmt, sql.toString());
			while (rs.next()) {
				// The ID is read as an int and returned as its decimal string, so 17 becomes "17".
				groupIds.add(Integer.toString(rs.getInt(1)));
			}
		} catch (Exception e) {
			throw failure(thisMethod, e);
		} finally {
			// Runs on success and on failure, so the pooled connection is returned even when the
			// query throws.
			DBUtil.closeAll(poolName, con, stmt, rs);
		}
		return groupIds;
	}

	@Override
	public ArrayList getAccountGroupIds(int businessId, ArrayList accountIds, HashMap extra)
			throws BusinessAccountGroupException {
		// The extra map is ignored, and businessId is used as the business directory ID.
		return getAccountGroupsIds(businessId, accountIds);
	}

	@Override
	public BusinessAccountGroup addAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException {
		final String thisMethod = "AccountGroupAdapterImpl.addAccountGroup";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			// Passes false here, as the other write methods do, and ends with DBUtil.commit or
			// DBUtil.rollback, so the group row and its account rows are kept or dropped together.
			con = DBUtil.getConnection(poolName, false, Connection.TRANSACTION_READ_COMMITTED);
			// The new ID is taken on the same connection before the insert, so one value serves
			// both the group row and its account rows.
			int id = DBUtil.getNextId(con, datasourceConfigService.getDbType(), "account_group_id");
			stmt = DBUtil.prepareStatement(con, SQL_ADD_GROUP);
			stmt.setInt(1, id);
			stmt.setInt(2, group.getBusDirId());
			stmt.setString(3, group.getName());
			DBUtil.executeUpdate(stmt, SQL_ADD_GROUP);
			addAccounts(con, id, group.getAccountIds());
			DBUtil.commit(con);
			// The ID is set on the bean only after the commit, so on any failure the bean keeps
			// its old ID and the caller gets a code 2 exception.
			group.setId(id);
		} catch (Exception e) {
			DBUtil.rollback(con);
			throw failure(thisMethod, e);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
		return group;
	}

	@Override
	public void modifyAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException {
		final String thisMethod = "AccountGroupAdapterImpl.modifyAccountGroup";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DBUtil.getConnection(poolName, false, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, SQL_MOD_GROUP);
			stmt.setString(1, group.getName());
			stmt.setInt(2, group.getId());
			// Zero rows updated means no group has this ID. The code 1 exception skips the account
			// changes and is caught by the first catch, which rolls back and rethrows it unchanged
			// instead of wrapping it as code 2.
			if (DBUtil.executeUpdate(stmt, SQL_MOD_GROUP) == 0) {
				throw new BusinessAccountGroupException(thisMethod, 1, "Account group " + group.getId() + " not found.");
			}
			// Accounts are replaced, not merged: every existing row is deleted and the bean's list
			// is inserted, so an empty or null list leaves the group with no accounts.
			deleteAccounts(con, group.getId());
			addAccounts(con, group.getId(), group.getAccountIds());
			DBUtil.commit(con);
		} catch (BusinessAccountGroupException e) {
			DBUtil.rollback(con);
			throw e;
		} catch (Exception e) {
			DBUtil.rollback(con);
			throw failure(thisMethod, e);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
	}

	@Override
	public void deleteAccountGroup(BusinessAccountGroup group) throws BusinessAccountGroupException {
		final String thisMethod = "AccountGroupAdapterImpl.deleteAccountGroup";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DBUtil.getConnection(poolName, false, Connection.TRANSACTION_READ_COMMITTED);
			// Account rows are deleted first so that none still point at the deleted group ID. An
			// ID with no rows deletes nothing and still commits without an error.
			deleteAccounts(con, group.getId());
			stmt = DBUtil.prepareStatement(con, SQL_DEL_GROUP);
			stmt.setInt(1, group.getId());
			DBUtil.executeUpdate(stmt, SQL_DEL_GROUP);
			DBUtil.commit(con);
		} catch (Exception e) {
			DBUtil.rollback(con);
			throw failure(thisMethod, e);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
	}

	@Override
	public BusinessAccountGroups getAccountGroups(int busDirId) throws BusinessAccountGroupException {
		final String thisMethod = "AccountGroupAdapterImpl.getAccountGroups";
		// Keyed by group ID so the joined rows merge into one bean per group. Insertion order
		// follows the ORDER BY, so the list comes out in ascending group ID.
		Map<Integer, BusinessAccountGroup> groups = new LinkedHashMap<Integer, BusinessAccountGroup>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, SQL_GET_GROUPS);
			stmt.setInt(1, busDirId);
			rs = DBUtil.executeQuery(stmt, SQL_GET_GROUPS);
			while (rs.next()) {
				int id = rs.getInt(1);
				// Example: group 5 with accounts A and B yields two rows. The first row builds the
				// bean with the name and A; the second only adds B.
				BusinessAccountGroup group = groups.get(id);
				if (group == null) {
					group = new BusinessAccountGroup();
					group.setId(id);
					group.setBusDirId(busDirId);
					group.setName(rs.getString(2));
					groups.put(id, group);
				}
				String accountId = rs.getString(3);
				// A null account_id comes from the LEFT JOIN for a group without accounts, so that
				// group is returned with an empty list.
				if (accountId != null) {
					group.getAccountIds().add(accountId);
				}
			}
		} catch (Exception e) {
			throw failure(thisMethod, e);
		} finally {
			DBUtil.closeAll(poolName, con, stmt, rs);
		}
		// Built after the finally block has closed the connection, from the beans already
		// collected.
		BusinessAccountGroups result = new BusinessAccountGroups();
		result.addAll(groups.values());
		return result;
	}

	/**
	 * Inserts one account_group_acct row per account ID, reusing one statement on the caller's
	 * connection, which it neither commits nor closes. A null or empty list does nothing. A
	 * failure on any row propagates, so the caller rolls back the whole change.
	 */
	private void addAccounts(Connection con, int groupId, ArrayList<String> accountIds) throws Exception {
		if (accountIds == null || accountIds.isEmpty()) {
			return;
		}
		PreparedStatement stmt = DBUtil.prepareStatement(con, SQL_ADD_ACCT);
		try {
			for (String accountId : accountIds) {
				stmt.setInt(1, groupId);
				stmt.setString(2, accountId);
				DBUtil.executeUpdate(stmt, SQL_ADD_ACCT);
			}
		} finally {
			DBUtil.closeStatement(stmt);
		}
	}

	/**
	 * Deletes every account row of the group on the caller's connection; deleting zero rows is not
	 * an error.
	 */
	private void deleteAccounts(Connection con, int groupId) throws Exception {
		PreparedStatement stmt = DBUtil.prepareStatement(con, SQL_DEL_ACCTS);
		try {
			stmt.setInt(1, groupId);
			DBUtil.executeUpdate(stmt, SQL_DEL_ACCTS);
		} finally {
			DBUtil.closeStatement(stmt);
		}
	}

	private BusinessAccountGroupException failure(String thisMethod, Exception e) {
		logger.error(thisMethod, e);
		// String.valueOf turns a null exception message into the text "null" rather than passing
		// null on.
		return new BusinessAccountGroupException(thisMethod, 2, String.valueOf(e.getMessage()));
	}
}
