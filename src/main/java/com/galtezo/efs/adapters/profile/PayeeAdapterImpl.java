/*
 * Stores and reads customer payee links, searches customers and business employees with SQL built
 * from the fields set on a User bean, and deletes social payees older than an age or a data
 * retention period. Searches pair createGetSQL, which appends one condition for each criterion
 * given, with fillGetStatement, which binds those criteria in the same order, so the two must
 * always change together. Social payee cleanup gathers payee IDs into one shared set, either from
 * two global age queries or by walking market segments, services packages and their businesses or
 * consumers to find a retention period for each customer. It then deletes route, link and payee
 * rows on a single connection that it commits or rolls back. Row mapping for users, secondary
 * users and business employees goes through setUserRS. Methods that open a pooled connection
 * return it in a finally block, while deleteCustomerPayeeTX, deleteSocialPayeeInformation and
 * fetchCustomerPayeeList run on a connection the caller owns.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.ExtendABean;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.billpay.Payee;
import com.galtezo.beans.billpay.Payees;
import com.galtezo.beans.business.Business;
import com.galtezo.beans.systemadmin.DRKey;
import com.galtezo.beans.systemadmin.DRSetting;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.beans.user.BusinessEmployees;
import com.galtezo.beans.user.User;
import com.galtezo.beans.user.Users;
import com.galtezo.csil.CSILException;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementsSetting;
import com.galtezo.efs.adapters.profile.annotations.ProfileAdapterComponent;
import com.galtezo.efs.adapters.profile.constants.ProfileDefines;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.AffiliateBankAdapter;
import com.galtezo.efs.adapters.profile.interfaces.BusinessAdapter;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.galtezo.efs.adapters.profile.interfaces.PayeeAdapter;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.services.entitlements.interfaces.EntitlementsAdminService;
import com.galtezo.services.entitlements.interfaces.EntitlementsProfileService;
import com.galtezo.systemadmin.adapter.interfaces.SystemAdminAdapter;
import com.galtezo.systemadmin.util.SystemAdminUtil;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.DebugLog;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Adapter for customer payee rows, user searches by criteria, and the cleanup of social payees by
 * age or by data retention settings. It is the customer adapter too (bean alias customerAdapterRef):
 * users, business employees, app registrations and push tokens.
 */
@ProfileAdapterComponent
public class PayeeAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements ProfileDefines, PayeeAdapter, CustomerAdapter {

	/**
	 * Social-mode payees (the four listed modes) that have no receiver yet, are linked to one of
	 * the customers put in place of %s by String.format, and were submitted before the bound
	 * cutoff string.
	 */
	private static final String GET_NON_RESPONDANT_RECIPIENT = "select bp.PayeeID from BPW_Payee bp,BPW_CustomerPayee bcp where bp.PayeeID=bcp.PayeeID and bp.PayeeMode in ('FACEBOOK','GMAIL','TWITTER','SOCIAL') and bp.ReceiverId is null "
			+ " and bcp.CustomerID in (%s) and bp.Submitdate  < ?";

	/**
	 * Closed social-mode payees of the customers put in place of %s, submitted before the bound
	 * cutoff; it shares its single parameter with the query above.
	 */
	private static final String GET_DEREGISTERED_DELETED_SOCIAL_PAYEE = "select bp.PayeeID from BPW_Payee bp,BPW_CustomerPayee bcp where bp.PayeeID=bcp.PayeeID and bp.PayeeMode in ('FACEBOOK','GMAIL','TWITTER','SOCIAL') "
			+ "and bp.Status ='CLOSED' and bcp.CustomerID in (%s) and bp.Submitdate  < ?";
	/**
	 * Same as the non-respondent query but for every customer; used when cleanup is given an
	 * explicit age.
	 */
	private static final String GET_NON_RESPONDANT_RECIEPIENT_NO_CUSTOMER = "select bp.PayeeID from BPW_Payee bp,BPW_CustomerPayee bcp where bp.PayeeID=bcp.PayeeID and bp.PayeeMode in ('FACEBOOK','GMAIL','TWITTER','SOCIAL') and bp.ReceiverId is null "
			+ " and bp.Submitdate  < ?";

	/**
	 * Closed social-mode payees of every customer submitted before the cutoff; the second of the
	 * two age-only queries.
	 */
	private static final String GET_DEREGISTERED_DELETED_SOCIAL_PAYEE_NO_CUSTOMER = "select bp.PayeeID from BPW_Payee bp,BPW_CustomerPayee bcp where bp.PayeeID=bcp.PayeeID and bp.PayeeMode in ('FACEBOOK','GMAIL','TWITTER','SOCIAL') "
			+ "and bp.Status ='CLOSED' and bp.Submitdate  < ?";

	/**
	 * Every base query below already ends in a where clause, which is why createGetUsersStatement
	 * starts with bAdded true, so each appended criterion is joined with "and".
	 */
	protected static final String SQL_GET_USER_LIST = "select first_name,middle_name,last_name,user_name,ssn,email_address,cd.cust_id,cd.directory_id,cd.account_status from customer c, customer_directory cd where c.directory_id=cd.directory_id";
	/**
	 * Employee variant of the list query, limited to customer_type '1'; it also returns
	 * business_id, which getUserList copies into BUSINESS_ID.
	 */
	protected static final String SQL_GET_BUSINESS_USER_LIST = "select first_name,middle_name,last_name,user_name,ssn,email_address,cd.cust_id,cd.directory_id,cd.account_status,be.business_id from customer c, customer_directory cd, business_employee be where c.directory_id=be.directory_id and c.directory_id=cd.directory_id and c.customer_type='1'";
	/**
	 * Secondary users linked through CUSTOMER_REL to the primary user whose directory ID is bound
	 * as the only parameter.
	 */
	protected static final String SQL_GET_SECONDARY_USERS = "select c.*,cd.* from customer c, customer_directory cd, CUSTOMER_REL cr where c.directory_id=cd.directory_id and c.directory_id=cr.DIRECTORY_ID and cr.PRIMARY_USER_ID=?";
	/**
	 * Base for getUsersByIds, which appends a directory_id condition built from the ID list.
	 */
	protected static final String SQL_GET_USER = "select c.*,cd.* from customer c, customer_directory cd where c.directory_id=cd.directory_id";
	protected static final String SQL_GET_USER_BY_ID = "select c.*,cd.*,be.business_id,eg.ent_group_id from customer c join customer_directory cd on c.directory_id=cd.directory_id left join business_employee be on c.directory_id=be.directory_id"
			+ " left join entitlement_gmemb eg on eg.member_id=cast(c.directory_id as varchar) and eg.member_type='USER' and eg.member_subtype='1' where c.directory_id=?";
	/**
	 * Base for both employee reads; primary_admin is selected because processBusinessEmployeeRS
	 * maps rows with bBusinessId set, which reads it.
	 */
	protected static final String SQL_GET_BUSINESS_EMPLOYEES = "select c.*,cd.*,be.business_id,be.primary_admin from customer c, customer_directory cd, business_employee be where c.directory_id=cd.directory_id and c.directory_id=be.directory_id";
	/**
	 * The explicit "is null" keeps registrations with no status, since a NULL STATUS fails a "not
	 * in" test in SQL.
	 */
	private static final String SQL_COUNT_APP_REGISTRATIONS = "select count(*) from MBK_APP_REGISTRATION where DIRECTORY_ID=? and (STATUS is null or STATUS not in ('DELETED','CLOSED'))";
	/**
	 * Parameters are the directory ID and the PUSH_ENABLED value, bound in that order by
	 * getPushTokens.
	 */
	private static final String SQL_GET_PUSH_TOKENS = "select PUSH_TOKEN from MBK_APP_REGISTRATION where DIRECTORY_ID=? and PUSH_ENABLED=? and PUSH_TOKEN is not null and (STATUS is null or STATUS not in ('DELETED','CLOSED'))";
	/** PUSH_ENABLED value of a registration that takes push notifications. */
	public static final String PUSH_ENABLED_YES = "Y";

	/**
	 * Bank ID is bound first and directory ID second; getCustomerPayeesX appends further
	 * conditions after these two.
	 */
	private static final String SQL_GET_CUST_PAYEES = "select * from customer_payee where bank_id=? and directory_id=?";

	/**
	 * The column list is left open; addCustomerPayee completes the statement with
	 * Profile.appendSQLInsertColumns and binds values in this column order before the extra
	 * columns.
	 */
	private static final String SQL_ADD_CUST_PAYEE = "insert into customer_payee (directory_id,payee_id,employee_id,nick_name,bank_id";
	
	/**
	 * nick_name is always the first SET column; modifyCustomerPayee appends the payee's extra
	 * columns and then the where clause.
	 */
	private static final String SQL_UPDATE_CUST_PAYEE = "update customer_payee set nick_name=?";
	/**
	 * Bound last, after the nick name and any extra column values.
	 */
	private static final String SQL_UPDATE_CUST_PAYEE_WHERE = " where directory_id=? and payee_id=?";
	/**
	 * Without an added payee_id condition this removes every payee link of the directory ID.
	 */
	private static final String SQL_DEL_CUST_PAYEE = "delete from customer_payee where directory_id=?";

	/**
	 * Key in the extra map for an Integer directory ID that addCustomerPayee uses instead of the
	 * session user's profile ID when the user type is 2.
	 */
	public static final String PROFILEID_KEY = "PROFILEID_KEY";

	@Autowired
	@Qualifier("affiliateBankAdapterRef")
	private AffiliateBankAdapter affiliateBankAdapter;
	/**
	 * Supplies the data retention settings read at each level in fetchSocialPayeesUsingDRSettings.
	 */
	@Autowired
	@Qualifier("systemAdminAdapterImpl")
	private SystemAdminAdapter systemAdminAdapter;
	/**
	 * Walks the entitlement group tree (market segments, services packages, admin groups) and
	 * lists the group members used for cleanup.
	 */
	@Autowired
	@Qualifier("entitlementsAdminServiceRef")
	private EntitlementsAdminService entitlementsAdminService;
	/**
	 * Resolves each business found under a business admin group, giving its ID and affiliate bank
	 * for retention lookups.
	 */
	@Autowired
	@Qualifier("businessAdapterRef")
	private BusinessAdapter businessAdapter;

	/**
	 * Read during searches for the user-name casing rule and to decide whether consumer profile
	 * groups are included.
	 */
	@Autowired
	@Qualifier("entitlementsSettingImplRef")
	EntitlementsSetting entitlementsSetting;

	/**
	 * Lists members of ConsumerProfile groups in getUsersByServicesPackage.
	 */
	@Autowired
	@Qualifier("entitlementsProfileServiceRef")
	private EntitlementsProfileService entitlementsProfileService;

	/**
	 * add customer payee adds a customer payee to the database.
	 * 
	 * @param user
	 *            contains the primary key information for add the payee to the user.
	 * @param payee
	 *            is the Payee to add to the user profile.
	 *            <p>
	 *            required persisted attributes:
	 *            <p>
	 *            nickName
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public void addCustomerPayee(SecureUser user, Payee payee, HashMap extra) throws ProfileException {
		String thisMethod = "PayeeAdapter.addCustomerPayee";

		StringBuffer sql = new StringBuffer(SQL_ADD_CUST_PAYEE);
		Connection con = null;
		PreparedStatement stmt = null;
		// Only the nick name is trimmed; the payee's other values are bound as given.
		String nickName = payee.getNickName();

		// Make sure the nick name is 30 chars or less
		if (nickName != null && nickName.length() > 30) {
			nickName = nickName.substring(0, 30);
		}

		try {
			// Adds the payee's extra customer_payee columns; bind order must be directory_id,
			// payee_id, employee_id, nick_name, bank_id, then the extra values.
			Profile.appendSQLInsertColumns(sql, "customer_payee", true);

			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, sql.toString());
			int idx = 1;

			// With an extra map and user type 2 the directory ID comes from PROFILEID_KEY; a
			// missing key gives a null Integer, and unboxing it throws, which the catch hands to
			// handleError.
			if (extra != null && user.getUserType() == 2) {
				Integer profileID = (Integer) extra.get(PROFILEID_KEY);
				stmt.setInt(idx++, profileID);
			} else {
				stmt.setInt(idx++, user.getProfileID());
			}
			idx = Profile.setStatementString(stmt, idx, payee.getID(), "payee_id", false);
			// employee_id is always stored as 0 by this method.
			stmt.setInt(idx++, 0);
			idx = Profile.setStatementString(stmt, idx, nickName, "nick_name", false);
			idx = Profile.setStatementString(stmt, idx, user.getBankID(), "bank_id", false);
			// Binds the extra column values in the same order appendSQLInsertColumns listed them.
			idx = Profile.setStatementValues(stmt, idx, payee, "customer_payee", false);

			DBUtil.executeUpdate(stmt, sql.toString());
		} catch (Exception ex) {
			// Any failure, SQL or unboxing, is passed to handleError with this method's name.
			Profile.handleError(ex, thisMethod);

		} finally {
			DBUtil.closeAll(super.poolName, con, stmt);
		}
	}

	/**
	 * add customer payee adds a customer payee to the database.
	 * 
	 * @param user
	 *            contains the primary key information for add the payee to the user.
	 * @param payee
	 *            is the Payee to add to the user profile.
	 *            <p>
	 *            required persisted attributes:
	 *            <p>
	 *            id
	 *            <p>
	 *            nickName
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public void addCustomerPayee(SecureUser user, Payee payee) throws ProfileException {
		// Passes no extra map, so the directory ID always comes from the session user's profile
		// ID.
		addCustomerPayee(user, payee, null);
	}

	/**
	 * getCustomerPayees gets all Customer Payees for a specific directory ID and returns them in the specified <I>Payees</I> list.
	 * 
	 * @param user
	 *            contains the primary key information for gettin the payees for the user.
	 * @return Payees containing the Payee beans out of the user's account, or an empty list if none were found.
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public Payees getCustomerPayees(SecureUser user) throws ProfileException {
		String thisMethod = "PayeeAdapter.getCustomerPayees";

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Built before the query so an empty result set yields an empty list rather than null.
		Payees payees = new Payees();

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_GET_CUST_PAYEES);
			// setStatementString gives back the next free index, so the directory ID goes to
			// whatever position follows the bank ID.
			int idx = Profile.setStatementString(stmt, 1, user.getBankID(), "bank_id", false);
			stmt.setInt(idx, user.getProfileID());
			rs = DBUtil.executeQuery(stmt, SQL_GET_CUST_PAYEES);

			while (rs.next()) {
				Payee payee = new Payee();

				// payee_id is read as an int and stored as text; a row with 42 gives ID "42".
				payee.setID(String.valueOf(rs.getInt("payee_id")));
				payee.setNickName(Profile.getRSString(rs, "nick_name"));
				// Copies any extra customer_payee columns in the row into the bean's extended
				// fields.
				Profile.setXBeanFields(rs, payee, "customer_payee");
				payees.add(payee);
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}

		return payees;
	}

	/**
	 * Like getCustomerPayees, but narrows the query with the probe payee's extra customer_payee
	 * values and stores each row's payee_id as the host ID instead of the ID.
	 */
	public Payees getCustomerPayeesX(SecureUser user, Payee payee) throws ProfileException {
		String thisMethod = "PayeeAdapter.getCustomerPayeesX";

		StringBuffer sql = new StringBuffer(SQL_GET_CUST_PAYEES);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Payees payees = new Payees();

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			// Conditions for the probe's extra fields follow the fixed bank and directory
			// conditions, so their values are bound after those two.
			Profile.appendSQLSelectColumns(sql, "customer_payee", payee);

			stmt = DBUtil.prepareStatement(con, sql.toString());
			int idx = Profile.setStatementString(stmt, 1, user.getBankID(), "bank_id", false);
			// Unlike getCustomerPayees, idx advances here because more values follow.
			stmt.setInt(idx++, user.getProfileID());
			idx = Profile.setStatementValues(stmt, idx, payee, "customer_payee", true);
			rs = DBUtil.executeQuery(stmt, sql.toString());

			while (rs.next()) {
				Payee foundPayee = new Payee();

				// A payee_id of 42 becomes host ID "42"; the found payee's ID is left unset.
				foundPayee.setHostID(String.valueOf(rs.getInt("payee_id")));
				foundPayee.setNickName(Profile.getRSString(rs, "nick_name"));
				Profile.setXBeanFields(rs, foundPayee, "customer_payee");
				payees.add(foundPayee);
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}

		return payees;
	}

	/**
	 * modifyCustomerPayee modifies a customer payee in the persistence database.
	 * 
	 * @param user
	 *            contains the primary key information for modifying the user's payee.
	 * @param payee
	 *            is the Payee to modify for the user.
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public void modifyCustomerPayee(SecureUser user, Payee payee) throws ProfileException {
		String thisMethod = "PayeeAdapter.modifyCustomerPayee";

		Connection con = null;
		PreparedStatement stmt = null;
		StringBuffer sql = new StringBuffer(SQL_UPDATE_CUST_PAYEE);

		try {
			// The SET list must be finished before the where clause is added, since both are plain
			// text appended in sequence.
			Profile.appendSQLUpdateColumns(sql, "customer_payee", payee);
			sql.append(SQL_UPDATE_CUST_PAYEE_WHERE);

			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, sql.toString());
			// Bind order follows the text: nick name, extra column values, then directory ID and
			// payee ID from the where clause.
			int idx = Profile.setStatementString(stmt, 1, payee.getNickName(), "nick_name", false);
			idx = Profile.setStatementValues(stmt, idx, payee, "customer_payee", true);
			// The directory ID comes from the session user, so only that user's link can match.
			stmt.setInt(idx++, user.getProfileID());
			idx = Profile.setStatementString(stmt, idx, payee.getID(), "payee_id", false);

			DBUtil.executeUpdate(stmt, sql.toString());
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt);
		}
	}

	/**
	 * deleteCustomerPayee removes a Payee from the database for a specific user.
	 * 
	 * @param user
	 *            contains the primary key information for deleting the payee from the user.
	 * @param payee
	 *            is the Payee to search for. if Payee is null or id is empty, ALL payee entries are deleted from the user's account.
	 *            <p>
	 *            This function does NOT throw an exception if the specified payee does not exist.
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public void deleteCustomerPayee(SecureUser user, Payee payee) throws ProfileException {
		String thisMethod = "PayeeAdapter.deleteCustomerPayee";

		// A null payee passes a null ID down to deleteCustomerPayeeTX.
		String id = null;
		if (payee != null) {
			id = payee.getID();
		}

		Connection con = null;

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			deleteCustomerPayeeTX(con, user.getProfileID(), id);
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			// Only the connection is returned here; deleteCustomerPayeeTX closes its own
			// statement.
			DBUtil.returnConnection(super.poolName, con);
		}
	}

	/**
	 * Removes one or all payee links of a directory ID on the caller's connection; committing and
	 * returning the connection are left to the caller, and only the statement is closed here.
	 */
	@Override
	public void deleteCustomerPayeeTX(Connection con, int directoryId, String payeeId) throws Exception {
		StringBuffer sql = new StringBuffer(SQL_DEL_CUST_PAYEE);
		PreparedStatement stmt = null;
		try {
			// The appended condition and the bind at parameter 2 use the same ID and skip flag, so
			// both are applied together or both left out.
			Profile.appendSQLSelectString(sql, "payee_id", payeeId, true);
			stmt = DBUtil.prepareStatement(con, sql.toString());

			stmt.setInt(1, directoryId);
			Profile.setStatementString(stmt, 2, payeeId, "payee_id", true);
			DBUtil.executeUpdate(stmt, sql.toString());
		} finally {
			DBUtil.closeStatement(stmt);
		}
	}

	/*
	 * Cleans social payee data older than the given age, or, when the age is negative, older than the data retention settings.
	 */
	public void cleanSocialPayeesData(SecureUser user, int ageInDays, HashMap extra) throws com.galtezo.efs.adapters.profile.exception.ProfileException {
		String thisMethod = "PayeeAdapterImpl.cleanSocialPayeesData";

		// Called before any database work, as every search and cleanup entry point here does.
		Profile.isInitialized();

		Connection con = null;

		try {
			// This connection is used only for the deletes; the fetch queries open and close their
			// own connections.
			con = DBUtil.getConnection(super.poolName, false, 2);

			Set<String> payeeIDSet = new HashSet<String>();

			// An age of 0 or more runs the two global queries with that cutoff; for example 30
			// looks for payees submitted before the date 30 days back.
			if (ageInDays >= 0) {
				buildFetchSocialPayees(ageInDays, payeeIDSet);
			} else {
				// A blank session user is handed to the entitlement service calls during the
				// retention walk.
				SecureUser sUser = new SecureUser();

				fetchSocialPayeesUsingDRSettings(sUser, true, payeeIDSet, extra); // fetch retail social payees
				fetchSocialPayeesUsingDRSettings(sUser, false, payeeIDSet, extra); // fetch business social payees
			}
			// Nothing found means no delete and no commit; the finally block still returns the
			// connection.
			if (payeeIDSet.isEmpty()) {
				return;
			}
			// The deletes become permanent only through this commit.
			deleteSocialPayeeInformation(con, payeeIDSet);
			DBUtil.commit(con);

		} catch (Exception ex) {
			// Any failure rolls back all the deletes and is only logged, so callers receive no
			// exception even though one is declared.
			DBUtil.rollback(con);
			DebugLog.throwing("cleanSocialPayeesData", ex);
			return;
		} finally {
			DBUtil.returnConnection(super.poolName, con);
		}
	}

	/**
	 * Deletes in child-to-parent order: customer payee routes by list ID, payee routes, customer
	 * payee links, then the payees, so rows tied to a payee are removed before the payee itself.
	 */
	private void deleteSocialPayeeInformation(Connection con, Set payeeIdsSet) throws Exception {

		String query = null;
		PreparedStatement stmt = null;
		// Quotes each ID, so the set {"7","9"} becomes '7','9' in some order.
		String payeeIdsSQLString = getStringValues(payeeIdsSet);
		// List IDs must be read before the deletes, because the BPW_CustomerPayee rows that hold
		// them are removed in the third step.
		String payeeListIdDInt = fetchCustomerPayeeList(con, payeeIdsSQLString);
		try {
			query = "delete from BPW_CustPayeeRoute where PayeeListID in (" + payeeListIdDInt + ")";
			stmt = DBUtil.prepareStatement(con, query);
			stmt.executeUpdate();
			// Each statement is closed before the next is prepared; the finally block covers a
			// failure partway through.
			DBUtil.closeStatement(stmt);
			query = "delete from BPW_PayeeRoute where PayeeID in (" + payeeIdsSQLString + ")";
			stmt = DBUtil.prepareStatement(con, query);
			stmt.executeUpdate();
			DBUtil.closeStatement(stmt);
			query = "delete from BPW_CustomerPayee where PayeeID in (" + payeeIdsSQLString + ")";
			stmt = DBUtil.prepareStatement(con, query);
			stmt.executeUpdate();
			DBUtil.closeStatement(stmt);
			query = "delete from BPW_Payee where PayeeID in (" + payeeIdsSQLString + ")";
			stmt = DBUtil.prepareStatement(con, query);
			stmt.executeUpdate();
			DBUtil.closeStatement(stmt);
		} finally {
			if (stmt != null) {
				DBUtil.closeStatement(stmt);
			}
		}
	}

	/**
	 * Collects the PayeeListID values of the given payees' customer links and joins them with
	 * commas and no quotes; list IDs 12 and 15 give "12,15" or "15,12".
	 */
	private String fetchCustomerPayeeList(Connection con, String payeeIdsSQLString) throws Exception {
		String query = "select PayeeListID from BPW_CustomerPayee where PayeeID in (" + payeeIdsSQLString + ")";
		PreparedStatement stmt = null;
		String payeeIdsSQLInt = null;
		try {
			stmt = DBUtil.prepareStatement(con, query);
			// A set, so a list ID shared by several payees appears once in the joined string.
			Set<Integer> payeeIdSet = new HashSet<Integer>();
			ResultSet rs = DBUtil.executeQuery(stmt, query);
			if (rs != null) {
				while (rs.next()) {
					payeeIdSet.add(rs.getInt("PayeeListID"));
				}
			}
			payeeIdsSQLInt = StringUtils.join(payeeIdSet, ',');
			DBUtil.closeStatement(stmt);
		} finally {
			DBUtil.closeStatement(stmt);
		}
		return payeeIdsSQLInt;
	}

	/**
	 * Runs both customer-filtered social payee queries for the given customers with a cutoff
	 * ageInDays back, adding each found payee ID to the shared set.
	 */
	private void buildFetchSocialPayees(int ageInDays, List directoryIds, Set<String> payeeIDSet) {
		StringBuilder getNonRespondentSocialPayeesQuery = null;
		StringBuilder getDereisteredSocialPayeesQuery = null;
		String getSocialPayeesQueryString = null;
		// A list holding 105 becomes '105', which String.format puts in place of %s in each query.
		String directoryIdsCommadelimited = getStringValues(directoryIds);
		// Fetch non-respondent social connections
		getNonRespondentSocialPayeesQuery = new StringBuilder(PayeeAdapterImpl.GET_NON_RESPONDANT_RECIPIENT);
		getSocialPayeesQueryString = String.format(getNonRespondentSocialPayeesQuery.toString(), directoryIdsCommadelimited);
		executeSocialPayeeQuery(getSocialPayeesQueryString, payeeIDSet, new Object[] { ageInDays });

		// Fetch Deregistered social connections
		getDereisteredSocialPayeesQuery = new StringBuilder(PayeeAdapterImpl.GET_DEREGISTERED_DELETED_SOCIAL_PAYEE);
		getSocialPayeesQueryString = String.format(getDereisteredSocialPayeesQuery.toString(), directoryIdsCommadelimited);
		executeSocialPayeeQuery(getSocialPayeesQueryString, payeeIDSet, new Object[] { ageInDays });
	}

	/**
	 * Runs both global queries with the same age; used when cleanup is given an explicit age
	 * rather than retention settings.
	 */
	private void buildFetchSocialPayees(int ageInDays, Set<String> payeeIDSet) {

		// Fetch non-respondent social connections
		StringBuilder getNonRespondentSocialPayeesQuery = new StringBuilder(PayeeAdapterImpl.GET_NON_RESPONDANT_RECIEPIENT_NO_CUSTOMER);

		executeSocialPayeeQuery(getNonRespondentSocialPayeesQuery.toString(), payeeIDSet, new Object[] { ageInDays });

		// Fetch Deregistered social connections
		StringBuilder getDereisteredSocialPayeesQuery = new StringBuilder(PayeeAdapterImpl.GET_DEREGISTERED_DELETED_SOCIAL_PAYEE_NO_CUSTOMER);
		executeSocialPayeeQuery(getDereisteredSocialPayeesQuery.toString(), payeeIDSet, new Object[] { ageInDays });

	}

	/**
	 * Runs the given social payee query with the age in days in args[0] and collects the payee IDs found.
	 */
	private void executeSocialPayeeQuery(String query, Set<String> payeeIDSet, Object[] args) {
		// Opens its own pooled connection, separate from the one cleanSocialPayeesData uses for
		// the deletes.
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DBUtil.getConnection(poolName, false, 2);
			stmt = DBUtil.prepareStatement(con, query);
			// args[0] must be an Integer; the cutoff is bound as a formatted string to the query's
			// only parameter.
			String ageInDaysAdjustedDays = getDaysAdjustedDateStr((Integer) args[0]);
			stmt.setString(1, ageInDaysAdjustedDays);
			ResultSet rs = DBUtil.executeQuery(stmt, query);
			if (rs != null) {
				while (rs.next()) {
					// A payee returned by both the non-respondent and the closed query is kept
					// once, since the set ignores duplicates.
					payeeIDSet.add(rs.getString("PayeeID"));
				}
			}
		} catch (Exception e) {
			// Failure is logged and swallowed, so the cleanup goes on with whatever IDs were
			// already collected.
			DebugLog.throwing("Error while Fetching customer", e);
			DBUtil.rollback(con);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
	}

	/**
	 * For each market segment and each services package under it, resolves a SocialPayees
	 * retention period for every business (retailUsers false) or consumer (true), then runs the
	 * customer-filtered queries with that period.
	 */
	private void fetchSocialPayeesUsingDRSettings(SecureUser sUser, boolean retailUsers, Set<String> payeeIDSet, HashMap extra) throws CSILException {
		try {
			HashMap systemLevelDRSettings = null;
			HashMap bankLevelDRSettings = null;
			HashMap marketLevelDRSettings = null;
			HashMap packageLevelDRSettings = null;
			HashMap businessLevelDRSettings = null;
			EntitlementGroups marketSegments = null;
			DRKey tempKey = null;
			DRSetting tempSetting = null;
			// Data class paired with data type SocialPayees in each key looked up in the merged
			// settings.
			String dataClass = " ";

			// Read once outside the loops, since it does not depend on segment, package or
			// customer.
			systemLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(0, 0, null);
			marketSegments = entitlementsAdminService.getEntitlementGroupsByType(sUser, "MarketSegment", extra);

			for (Iterator msItr = marketSegments.iterator(); msItr.hasNext();) {
				EntitlementGroup currMktSeg = (EntitlementGroup) msItr.next();
				EntitlementGroups servicesPackages = entitlementsAdminService.getChildrenByGroupType(sUser, currMktSeg.getGroupId(), "ServicesPackage", extra);
				// Read once per market segment and reused for every services package beneath it.
				marketLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(2, currMktSeg.getGroupId(), null);
				for (Iterator spItr = servicesPackages.iterator(); spItr.hasNext();) {
					EntitlementGroup currSvcPkg = (EntitlementGroup) spItr.next();
					EntitlementGroups busAdminGroups = entitlementsAdminService.getChildrenByGroupType(sUser, currSvcPkg.getGroupId(), "BusinessAdmin", extra);
					// Read once per services package and reused for each business or consumer
					// beneath it.
					packageLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(3, currSvcPkg.getGroupId(), null);
					if (!retailUsers) {
						// collect all the businesses under the business Admin groups for the Services Package to business level
						for (Iterator baItr = busAdminGroups.iterator(); baItr.hasNext();) {
							EntitlementGroup currBusAdminGroup = (EntitlementGroup) baItr.next();
							EntitlementGroupMembers businesses = entitlementsAdminService.getMembersForCleanup(sUser, currBusAdminGroup.getGroupId(), "BUSINESS", extra);
							Iterator busItr = businesses.iterator();
							for (Iterator iterator = busItr; iterator.hasNext();) {
								EntitlementGroupMember currBusEntGrpMember = (EntitlementGroupMember) iterator.next();
								// A member ID that is not a number gives -1, which is passed to
								// getBusiness as is; only a non-null business goes further.
								int currBusId = -1;
								Business currBus = null;
								ArrayList levelSettings = null;
								HashMap overriddenDRSettings = null;

								try {
									currBusId = Integer.parseInt(currBusEntGrpMember.getId());
								} catch (Exception e) {
									currBusId = -1;
								}

								currBus = businessAdapter.getBusiness(currBusId);
								if (currBus != null) {
									businessLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(4, currBus.getIdValue(), null);
									// The business ID is the only entry, so the queries match
									// payees whose CustomerID equals it.
									List directoryIds = new ArrayList();
									directoryIds.add(currBusId);

									bankLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(1, currBus.getAffiliateBankID(), null);
									// Each add at index 0 pushes earlier entries right, so the
									// final order is system, bank, market, package, business.
									levelSettings = new ArrayList(5);
									levelSettings.add(0, businessLevelDRSettings);
									levelSettings.add(0, packageLevelDRSettings);
									levelSettings.add(0, marketLevelDRSettings);
									levelSettings.add(0, bankLevelDRSettings);
									levelSettings.add(0, systemLevelDRSettings);

									overriddenDRSettings = SystemAdminUtil.getOverriddenDataRetentionSettings(levelSettings, null);

									tempKey = new DRKey();
									tempKey.setDataType("SocialPayees");
									tempKey.setDataClass(dataClass);

									// A business with no SocialPayees setting after merging is
									// skipped.
									tempSetting = (DRSetting) overriddenDRSettings.get(tempKey);
									if (tempSetting != null) {
										buildFetchSocialPayees(tempSetting.getRetentionDays(), directoryIds, payeeIDSet);
									}
								}

							}
						}
					}
					// RetailUsers
					else {
						// collect all the consumers under the consumer admin groups for the Services Package to consumer level
						Users usersInServicePkg = getUsersByServicesPackage(sUser, currSvcPkg.getGroupId(), extra);
						for (Iterator usersItr = usersInServicePkg.iterator(); usersItr.hasNext();) {
							User userInServPkg = (User) usersItr.next();
							// Both stay -1 when the user ID does not parse, and such a user is
							// skipped below.
							int currConId = -1, affiliate_bank_id = -1;
							ArrayList levelSettings = null;
							HashMap overriddenDRSettings = null;

							try {
								currConId = Integer.parseInt(userInServPkg.getId());
								affiliate_bank_id = userInServPkg.getAffiliateBankID();
							} catch (Exception e) {
								currConId = -1;
								affiliate_bank_id = -1;
							}

							// setUserRS stores -1 for a null affiliate bank, so such consumers are
							// skipped here.
							if ((currConId >= 0) && (affiliate_bank_id >= 0)) {

								bankLevelDRSettings = systemAdminAdapter.getDataRetentionSettings(1, affiliate_bank_id, extra);
								// Four levels here, with no business level; after the inserts the
								// order is system, bank, market, package.
								levelSettings = new ArrayList(5);
								levelSettings.add(0, packageLevelDRSettings);
								levelSettings.add(0, marketLevelDRSettings);
								levelSettings.add(0, bankLevelDRSettings);
								levelSettings.add(0, systemLevelDRSettings);

								overriddenDRSettings = SystemAdminUtil.getOverriddenDataRetentionSettings(levelSettings, extra);

								tempKey = new DRKey();
								tempKey.setDataType("SocialPayees");
								tempKey.setDataClass(dataClass);

								tempSetting = (DRSetting) overriddenDRSettings.get(tempKey);
								// The consumer's own directory ID is the CustomerID the queries
								// match.
								List directoryIds = new ArrayList();
								directoryIds.add(currConId);
								if (tempSetting != null) {
									buildFetchSocialPayees(tempSetting.getRetentionDays(), directoryIds, payeeIDSet);
								}
							}

						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown, so cleanSocialPayeesData's catch rolls back and
			// deletes nothing.
			DebugLog.throwing("fetchSocialPayeesUsingDRSettings", e);
			throw new CSILException(-1009, -3);
		}

	}

	/**
	 * Gathers the consumers of a services package, plus their secondary users, from its
	 * ConsumerAdmin groups and, when profile-based entitlement is on, its ConsumerProfile groups.
	 */
	private Users getUsersByServicesPackage(SecureUser sUser, int servicesPackageId, HashMap extra) {
		Users retUsers = new Users(Locale.getDefault());

		// ID 0 returns the session bank's users through getUserList, capped at 250 rows.
		if (servicesPackageId == 0) {
			User user = new User();
			user.setBankId(sUser.getBankID());
			try {
				retUsers = getUserList(user, true, 250);
			} catch (ProfileException pe) {
				DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + pe.getMessage());
			}
		} else {
			EntitlementGroups entGroups = null;
			try {
				entGroups = entitlementsAdminService.getChildrenByGroupType(sUser, servicesPackageId, "ConsumerAdmin", extra);
				// An empty list stands in for null so profile groups can be added and the loop
				// below runs.
				if (entGroups == null) {
					entGroups = new EntitlementGroups();
				}
				if (entitlementsSetting.isEnableProfileBasedEntitlement()) {
					EntitlementGroups consumerProfiles = entitlementsAdminService.getChildrenByGroupType(sUser, servicesPackageId,
							"ConsumerProfile", extra);
					entGroups.addAll(consumerProfiles);
				}
			} catch (EntitlementException ce) {
				DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ce.getMessage());
			}

			// Each group is handled by its type; a failure in one group is logged and the loop
			// moves to the next group.
			for (Iterator entGroupsIterator = entGroups.iterator(); entGroupsIterator.hasNext();) {
				EntitlementGroup adminGroup = (EntitlementGroup) entGroupsIterator.next();
				try {
					if ("ConsumerAdmin".equalsIgnoreCase(adminGroup.getEntGroupType())) {
						// ConsumerAdmin groups hold USER child groups, whose members are the
						// consumers.
						EntitlementGroups consumerGroups = entitlementsAdminService.getChildrenByGroupType(sUser, adminGroup.getGroupId(), "USER", extra);
						for (Iterator cgItr = consumerGroups.iterator(); cgItr.hasNext();) {
							EntitlementGroup currConsumerGroup = (EntitlementGroup) cgItr.next();
							EntitlementGroupMembers members = entitlementsAdminService.getMembersForCleanup(sUser, currConsumerGroup.getGroupId(), "USER", extra);

							populateServicePkgUsers(sUser, retUsers, members, extra);
						}

					} else if ("ConsumerProfile".equalsIgnoreCase(adminGroup.getEntGroupType())) {
						// Profile groups are looked up by their group ID as a string.
						EntitlementGroupMembers members = entitlementsProfileService.getMembersForEntitlementProfile(Integer.toString(adminGroup.getGroupId()));
						populateServicePkgUsers(sUser, retUsers, members, extra);
					}
				} catch (EntitlementException ce) {
					DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ce.getMessage());
				} catch (Exception ex) {
					DebugLog.log(Level.INFO, this.getClass().getName() + "WARNING: Exception thrown from getUsersByServicesPackage" + ex.getMessage());
				}
			}
		}

		return retUsers;
	}

	/**
	 * Gets multiple Users and returns the specified <I>User</I> objects containing the user attributes listed in the specification for the user report function.
	 * 
	 * @param user
	 *            is the User search criteria.
	 * @return Users is the list of User objects that fit the search criteria, or an empty list if none were found.
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public Users getUserList(User user) throws ProfileException {
		return getUserList(user, true, 250); // default limit for the number of elements to return
	}

	/**
	 * getUserList is used to search for users based on the input User object.
	 * 
	 * @return Returns Users is the list of User objects that fit the search criteria, or an empty list if none were found.
	 * @exception ProfileException
	 *                is thrown when an error occurs completing this function.
	 */
	public Users getUserList(User user, boolean setMaxRows, int maxRowCount) throws ProfileException {
		String thisMethod = "CustomerAdapter.getUserList";

		Profile.isInitialized();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer();
		Users users = null;

		// Verify bank ID exists for the searchCondition
		String bankId = (String) user.get("BANK_ID");
		if (bankId == null || bankId.length() == 0) {
			// A missing or empty BANK_ID goes to handleError before any connection is opened.
			Profile.handleError(thisMethod, "Invalid Bank Id", 4);
		}

		// check to see if their is a business ID specified. If so, the user wants a business employee list only
		int businessId = Profile.convertToInt((String) user.get("BUSINESS_ID"));

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);

			// Build SQL statement if none were provided
			if (Profile.isValidId(businessId)) {
				sql.append(SQL_GET_BUSINESS_USER_LIST);
			} else {
				sql.append(SQL_GET_USER_LIST);
			}

			// No extra map, so like comparison stays on and the entitlement-profile name modes are
			// not used.
			stmt = createGetUsersStatement(con, sql, user, false, null);

			if (setMaxRows) {
				// With the single-argument overload this caps the result at 250 rows.
				stmt.setMaxRows(maxRowCount);
			}

			rs = DBUtil.executeQuery(stmt, sql.toString());

			users = new Users(Locale.getDefault());

			while (rs.next()) {
				// users.add() creates the User, appends it and returns it for filling.
				User newUser = users.add();
				newUser.setId(String.valueOf(rs.getInt("directory_id")));
				newUser.setCustId(Profile.getRSString(rs, "cust_id"));
				// account_status is read as an int and stored as text, for example 2 becomes "2".
				newUser.setAccountStatus(String.valueOf(rs.getInt("account_status")));
				newUser.setFirstName(Profile.getRSString(rs, "first_name"));
				newUser.setMiddleName(Profile.getRSString(rs, "middle_name"));
				newUser.setLastName(Profile.getRSString(rs, "last_name"));
				newUser.setUserName(Profile.getRSString(rs, "user_name"));
				newUser.setSSN(Profile.getRSString(rs, "ssn"));
				newUser.setEmail(Profile.getRSString(rs, "email_address"));

				if (Profile.isValidId(businessId)) {
					newUser.set("BUSINESS_ID", rs.getString("business_id"));
				}
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}

		return users;
	}

	/**
	 * Builds and fills the select statement for a user search.
	 * 
	 * @param user
	 *            - search criteria User used for finding specific User objects.
	 * @extra - Extra.
	 */
	protected PreparedStatement createGetUsersStatement(Connection con, StringBuffer sql, User user, boolean performingCount, HashMap extra) throws Exception {
		// Starts true because every base query passed in already has a where clause.
		boolean bAdded = true;
		PreparedStatement stmt = null;

		int businessId = Profile.convertToInt((String) user.get("BUSINESS_ID"));

		// Add the Business ID and Business debtor customer ID if applicable
		bAdded = Profile.appendSQLSelectInt(sql, "be.", "business_id", businessId, bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "cd.", "cust_id", (String) user.get("BUSINESS_CUST_ID"), false, false, bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "c.", "directory_id", user.getId(), false, false, bAdded);

		// The remaining criteria are appended here and bound by fillGetStatement in matching
		// order.
		bAdded = createGetSQL(sql, user, bAdded, performingCount, extra);

		stmt = DBUtil.prepareStatement(con, sql.toString());

		int idx = 1;

		idx = Profile.setStatementInt(stmt, idx, businessId, true);
		idx = Profile.setStatementString(stmt, idx, (String) user.get("BUSINESS_CUST_ID"), "cust_id", true);
		idx = Profile.setStatementInt(stmt, idx, user.getId(), true);
		idx = fillGetStatement(stmt, idx, user, extra);

		return stmt;
	}

	/**
	 * The guts of filling a SQL statement.
	 */
	protected int fillGetStatement(PreparedStatement stmt, int idx, User user, HashMap extra) throws Exception {
		// Only the exact string "false" under UseLikeComparison turns like matching off; this must
		// agree with the same test in createGetSQL.
		boolean useLikeCompare = true;
		if (extra != null) {
			String useLike = (String) extra.get("UseLikeComparison");
			if (useLike != null && useLike.equals("false")) {
				useLikeCompare = false;
			}
		}

		// A "*" bank ID adds no bank condition in createGetSQL, so nothing is bound for it here
		// either.
		String bankId = (String) user.get("BANK_ID");
		if (bankId != null && !bankId.equals("*")) // make sure the bankId is not *
		{
			idx = Profile.setStatementString(stmt, idx, bankId, "bank_id", false, false, true, false);
		}

		// Check to see if affiliate_bank_id is specified
		int affBankId = user.getAffiliateBankID();
		// Same test as createGetSQL, so a bank ID of 0 or less neither adds a condition nor binds
		// a value.
		if (affBankId > 0) {
			idx = Profile.setStatementInt(stmt, idx, affBankId, true);
		}

		idx = Profile.setStatementString(stmt, idx, user.getFirstNameLowerCase(), "low_first_name", useLikeCompare, false, true);
		idx = Profile.setStatementString(stmt, idx, user.getMiddleNameLowerCase(), "low_middle_name", useLikeCompare, false, true);
		idx = Profile.setStatementString(stmt, idx, user.getLastNameLowerCase(), "low_last_name", useLikeCompare, false, true);
		// Must choose the same column and casing as createGetSQL: with both entitlement-profile
		// flags true, upper-cased against upper(user_name); with only ENTITLEMENTPROFILE, as
		// given; otherwise upper-cased when isCaseSensitiveUserName is true, else lower-cased.
		if (user.getUserName() != null) {
			// Identify how the search should be performed
			if (extra != null && extra.get("ENTITLEMENTPROFILE") != null && (Boolean) extra.get("ENTITLEMENTPROFILE")) {
				// if ENTITLEMENT_PROFILENAME_UPPERCASE is set , convert this profile name to upper case
				if (extra.get("ENTITLEMENT_PROFILENAME_UPPERCASE") != null && (Boolean) extra.get("ENTITLEMENT_PROFILENAME_UPPERCASE")) {
					idx = Profile.setStatementLikeString(stmt, idx, user.getUserName().toUpperCase(), "upper(user_name)", useLikeCompare, false, true, true, 0, 0);
				} else {
					idx = Profile.setStatementString(stmt, idx, user.getUserName(), "user_name", useLikeCompare, false, true);
				}

			} else {
				if (entitlementsSetting.isCaseSensitiveUserName()) {
					idx = Profile.setStatementString(stmt, idx, user.getUserName().toUpperCase(), "upper(user_name)", useLikeCompare, false, true);
				} else {
					idx = Profile.setStatementString(stmt, idx, user.getUserName().toLowerCase(), "user_name", useLikeCompare, true, true);
				}
			}
		}
		idx = Profile.setStatementString(stmt, idx, user.getCustId(), "cust_id", true);
		idx = Profile.setStatementString(stmt, idx, user.getPassword(), "password", true, user.getIdValue(), 1);
		idx = Profile.setStatementString(stmt, idx, (String) user.get("PROCESSOR_PIN"), "processor_pin", true);
		idx = Profile.setStatementString(stmt, idx, user.getSSN(), "ssn", true);
		idx = Profile.setStatementString(stmt, idx, user.getStreet(), "address1", true);
		idx = Profile.setStatementString(stmt, idx, user.getStreet2(), "address2", true);
		idx = Profile.setStatementString(stmt, idx, user.getCity(), "city", true);
		idx = Profile.setStatementString(stmt, idx, user.getState(), "state", true);
		idx = Profile.setStatementString(stmt, idx, user.getZipCode(), "zip", true);
		idx = Profile.setStatementString(stmt, idx, user.getCountry(), "country", true);
		idx = Profile.setStatementString(stmt, idx, user.getPhone(), "home_phone", true);
		idx = Profile.setStatementString(stmt, idx, user.getPhone2(), "work_phone", true);
		idx = Profile.setStatementString(stmt, idx, user.getEmail(), "email_address", true);

		idx = Profile.setStatementDate(stmt, idx, Profile.convertToDate(user.get("BIRTH_DATE")), true);
		idx = Profile.setStatementInt(stmt, idx, user.getPersonalBanker(), true);
		idx = Profile.setStatementInt(stmt, idx, (String) user.get("PASSWORD_STATUS"), true);
		idx = Profile.setStatementString(stmt, idx, user.getCustomerType(), "customer_type", true);

		// A null value goes through the string setter; a set value is parsed, and a non-numeric
		// one such as "P" is passed to handleError with code 3741.
		if (user.getPrimarySecondary() == null) {
			idx = Profile.setStatementString(stmt, idx, user.getPrimarySecondary(), "USER_TYPE", true);
		} else {
			try {
				idx = Profile.setStatementInt(stmt, idx, Integer.parseInt(user.getPrimarySecondary()), true);
			} catch (NumberFormatException e) {
				Profile.handleError(e, "", "Invalid user type", 3741);
			}
		}

		// add the from/to dates if specified
		Date fromDate = Profile.convertToDate(user.get("FROM_DATE"));
		Date toDate = Profile.convertToDate(user.get("TO_DATE"));
		idx = Profile.setStatementDate(stmt, idx, fromDate, true);
		// A to date of day D is bound as day D+1, so rows modified at any time on D still meet the
		// <= condition.
		idx = Profile.setStatementDate(stmt, idx, Profile.getNextDay(toDate), true);

		// Add the account status to be selected.
		idx = Profile.setStatementInt(stmt, idx, user.getAccountStatus(), true);

		// add the customer fields not listed above
		idx = Profile.setStatementValues(stmt, idx, user, "customer", true);

		// add the customer directory fields not listed above
		idx = Profile.setStatementValues(stmt, idx, user, "customer_directory", true);

		// Mobile filters come last in both methods; the subscriber number follows the like
		// setting.
		idx = Profile.setStatementString(stmt, idx, (String) user.get("FILTER_MOBILE_COUNTRY_CODE"), "country_code", true);

		idx = Profile.setStatementString(stmt, idx, (String) user.get("FILTER_MOBILE_SUBSCRIBER_NUMBER"), "subscriber_number", useLikeCompare, true);

		return idx;
	}

	/**
	 * The guts of creating a SQL get query statement.
	 */
	protected boolean createGetSQL(StringBuffer sql, User user, boolean bAdded, boolean performingCount, HashMap extra) throws Exception {
		// Same like-comparison rule as fillGetStatement; the two must read the extra map
		// identically.
		boolean useLikeCompare = true;
		if (extra != null) {
			String useLike = (String) extra.get("UseLikeComparison");
			if (useLike != null && useLike.equals("false")) {
				useLikeCompare = false;
			}
		}

		String bankId = (String) user.get("BANK_ID");
		if (bankId != null && !bankId.equals("*")) // make sure the bankId is not *
		{
			bAdded = Profile.appendSQLSelectString(sql, "c.", "bank_id", bankId, false, false, bAdded, false);
		}
		// Check for Affiliate Bank ID
		int affBankId = user.getAffiliateBankID();
		if (affBankId > 0) {
			bAdded = Profile.appendSQLSelectInt(sql, "c.", "affiliate_bank_id", affBankId, bAdded);
		}
		bAdded = Profile.appendSQLSelectString(sql, "low_first_name", user.getFirstNameLowerCase(), useLikeCompare, bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "low_middle_name", user.getMiddleNameLowerCase(), useLikeCompare, bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "low_last_name", user.getLastNameLowerCase(), useLikeCompare, bAdded);
		if (user.getUserName() != null) {
			// Identify how the search should be performed
			if (extra != null && extra.get("ENTITLEMENTPROFILE") != null && (Boolean) extra.get("ENTITLEMENTPROFILE")) {
				// if ENTITLEMENT_PROFILENAME_UPPERCASE is set , convert this profile name to upper case
				if (extra.get("ENTITLEMENT_PROFILENAME_UPPERCASE") != null && (Boolean) extra.get("ENTITLEMENT_PROFILENAME_UPPERCASE")) {
					bAdded = Profile.appendSQLSelectString(sql, "upper(user_name)", user.getUserName().toUpperCase(), useLikeCompare, bAdded);
				} else {
					bAdded = Profile.appendSQLSelectString(sql, "user_name", user.getUserName(), useLikeCompare, bAdded);
				}

			} else {
				if (entitlementsSetting.isCaseSensitiveUserName()) {
					bAdded = Profile.appendSQLSelectString(sql, "upper(user_name)", user.getUserName().toUpperCase(), useLikeCompare, bAdded);
				} else {
					bAdded = Profile.appendSQLSelectString(sql, "user_name", user.getUserName().toLowerCase(), useLikeCompare, bAdded);
				}
			}
		}
		bAdded = Profile.appendSQLSelectString(sql, "cust_id", user.getCustId(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "password", user.getPassword(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "processor_pin", (String) user.get("PROCESSOR_PIN"), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "ssn", user.getSSN(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "address1", user.getStreet(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "address2", user.getStreet2(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "city", user.getCity(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "state", user.getState(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "zip", user.getZipCode(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "country", user.getCountry(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "home_phone", user.getPhone(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "work_phone", user.getPhone2(), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "email_address", user.getEmail(), bAdded);
		// Birth date matches only exactly, while modified_date below takes a range.
		bAdded = Profile.appendSQLSelectDate(sql, "birth_date", Profile.convertToDate(user.get("BIRTH_DATE")), "=", bAdded);
		bAdded = Profile.appendSQLSelectInt(sql, "c.", "personal_banker", user.getPersonalBanker(), bAdded);
		bAdded = Profile.appendSQLSelectInt(sql, "password_status", (String) user.get("PASSWORD_STATUS"), bAdded);
		bAdded = Profile.appendSQLSelectString(sql, "customer_type", user.getCustomerType(), bAdded);
		bAdded = Profile.appendSQLSelectInt(sql, "USER_TYPE", user.getPrimarySecondary(), bAdded);

		// add the from/to dates if specified
		Date fromDate = Profile.convertToDate(user.get("FROM_DATE"));
		Date toDate = Profile.convertToDate(user.get("TO_DATE"));
		// From and to dates bound the modified date from both sides; either may be absent.
		bAdded = Profile.appendSQLSelectDate(sql, "modified_date", fromDate, ">=", bAdded);
		bAdded = Profile.appendSQLSelectDate(sql, "modified_date", toDate, "<=", bAdded);

		// Set the account status filter to the SQL statement. EXCEPT when account status is -1:
		int statusValue = 0;
		// A status that does not parse leaves 0, so it still counts as given and is filtered on
		// below.
		try {
			statusValue = Integer.parseInt(user.getAccountStatus());
		} catch (Exception e) {
		}

		// Without a given account status, exclude accounts with status 8
		if (!isAccountStatusSpecified(user)) {
			// Starts a where clause if nothing has been appended yet, otherwise joins with "and".
			if (bAdded) {
				sql.append(" and ");
			} else {
				sql.append(" where ");
				bAdded = true;
			}

			sql.append("cd.account_status != 8");
		} else {
			// Worked cases: an empty status adds "cd.account_status != 8", "-1" adds no status
			// condition, and "2" adds an account_status condition for 2.
			if (statusValue != -1) {
				bAdded = Profile.appendSQLSelectInt(sql, "account_status", user.getAccountStatus(), bAdded);
			}
		}

		// Extra-column conditions are appended after the status condition and bound in the same
		// position by fillGetStatement.
		Profile.appendSQLSelectColumns(sql, "customer", user);
		Profile.appendSQLSelectColumns(sql, "customer_directory", user);

		// Mobile User Search
		if (user.get("FILTER_MOBILE_COUNTRY_CODE") != null && ((String) user.get("FILTER_MOBILE_COUNTRY_CODE")).length() > 0) {
			bAdded = Profile.appendSQLSelectString(sql, "country_code", (String) user.get("FILTER_MOBILE_COUNTRY_CODE"), bAdded);
		}

		if (user.get("FILTER_MOBILE_SUBSCRIBER_NUMBER") != null && ((String) user.get("FILTER_MOBILE_SUBSCRIBER_NUMBER")).length() > 0) {
			bAdded = Profile.appendSQLSelectString(sql, "subscriber_number", (String) user.get("FILTER_MOBILE_SUBSCRIBER_NUMBER"), useLikeCompare, bAdded);
		}

		// Returned so a caller appending more conditions knows whether to use "and".
		return bAdded;
	}

	protected boolean isAccountStatusSpecified(User user) {
		// A null user or a null or empty status counts as not given, which brings in the status 8
		// exclusion.
		if (user == null) {
			return false;
		}

		String status = user.getAccountStatus();
		if (status == null || status.length() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the date the given number of days back, with the time fields cleared, formatted as yyyy/MM/dd HH:mm:ss.
	 */
	private String getDaysAdjustedDateStr(Integer ageInDays) {
		// Clears the hour, minute, second and millisecond fields before stepping back, so the
		// cutoff does not depend on the current time of day.
		Calendar cal = Calendar.getInstance();
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		// An age of 0 gives today's date and 30 gives the date 30 days earlier.
		cal.add(Calendar.DATE, -ageInDays);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * Wraps each element in single quotes and separates them with commas; [105, 210] gives
	 * '105','210', and an empty or null collection gives an empty string.
	 */
	private String getStringValues(Collection ids) {
		if (ids == null || ids.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			sb.append("'" + it.next() + "',");
		}
		// Drops the trailing comma left by the loop.
		return sb.substring(0, sb.length() - 1);
	}

	private void populateServicePkgUsers(SecureUser sUser, Users retUsers, EntitlementGroupMembers members, HashMap extra) throws ProfileException {
		// Null or empty members add nothing.
		if (members != null && members.isEmpty() == false) {
			ArrayList<String> userIds = new ArrayList<String>();
			for (Object memberObj : members) {
				EntitlementGroupMember member = (EntitlementGroupMember) memberObj;
				userIds.add(member.getId());
			}
			// No-filter for getting users by Ids.
			Users users = getUsersByIds(sUser, userIds);
			if (users != null && users.isEmpty() == false) {
				retUsers.addAll(users);
				// Each primary user costs one more query, for its secondary users, which are added
				// after all the primaries.
				for (Object userObj : users) {
					retUsers.addAll(getSecondaryUsers(sUser, (User) userObj, extra));
				}
			}
		}
	}

	/**
	 * Loads the users as getUsersByIds(ArrayList) does, then gives each user the session user's
	 * locale.
	 */
	public Users getUsersByIds(SecureUser sUser, ArrayList employeeIds) throws ProfileException {
		Users users = getUsersByIds(employeeIds);
		for (int i = 0; i < users.size(); i++) {
			((User) users.get(i)).setLocale(sUser.getLocale());
		}
		return users;
	}

	/**
	 * Loads users whose directory IDs (strings) are in the list and maps them without business
	 * fields; an empty list returns an empty Users without touching the database.
	 */
	public Users getUsersByIds(ArrayList employeeIds) throws ProfileException {
		String thisMethod = "CustomerAdapter.getUsersByIds";
		Profile.isInitialized();
		Connection con = null;
		StringBuffer sql = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Users users = new Users(Locale.getDefault());

		if (employeeIds.size() == 0) {
			return users;
		}

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);

			sql = new StringBuffer(SQL_GET_USER);
			StringBuffer ids = new StringBuffer();
			// IDs are joined with a trailing comma, so ["3","8"] gives "3,8,"; an element that is
			// not a String throws, and handleError receives it.
			for (Iterator idsIterator = employeeIds.iterator(); idsIterator.hasNext();) {
				String id = (String) idsIterator.next();
				ids.append(id);
				ids.append(",");
			}

			// The same ID string builds the condition and feeds the binding, so the two stay in
			// step.
			Profile.appendSQLSelectInt(sql, "c.", "directory_id", ids.toString(), true);
			stmt = DBUtil.prepareStatement(con, sql.toString());

			Profile.setStatementInt(stmt, 1, ids.toString(), true);

			rs = DBUtil.executeQuery(stmt, sql.toString());

			while (rs.next()) {
				users.add(processUserRS(rs, false));
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return users;
	}

	/**
	 * Gets the secondary users for primary (parent or owning) user.
	 */
	public Users getSecondaryUsers(SecureUser sUser, User primaryUser, HashMap extra) throws ProfileException {
		String thisMethod = "CustomerAdapter.getSecondaryUsers";
		Users users = new Users(sUser.getLocale());
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_GET_SECONDARY_USERS);
			// The primary user's numeric ID is bound to CUSTOMER_REL.PRIMARY_USER_ID.
			stmt.setInt(1, primaryUser.getIdValue());

			rs = DBUtil.executeQuery(stmt, SQL_GET_SECONDARY_USERS);
			while (rs.next()) {
				User user = processUserRS(rs, false); // don't get Business ID
				users.add(user);
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}

		return users;
	}

	// Builds a User from the current row of the result set
	protected User processUserRS(ResultSet rs, boolean bBusinessId) throws Exception {
		Locale locale = Locale.getDefault();
		User user = new User(locale);
		setUserRS(rs, user, bBusinessId);
		return user;
	}

	/**
	 * Copies a customer and customer_directory row into the user, so each query passed here must
	 * return those columns, plus business_id and primary_admin when bBusinessId is true.
	 */
	protected void setUserRS(ResultSet rs, User user, boolean bBusinessId) throws Exception {
		Locale locale = Locale.getDefault();
		user.setId(String.valueOf(rs.getInt("directory_id")));
		user.setExtId(Profile.getRSString(rs, "ext_id"));
		user.set("BANK_ID", Profile.getRSString(rs, "bank_id"));
		user.setCustomerType(Profile.getRSString(rs, "customer_type"));
		user.setFirstName(Profile.getRSString(rs, "first_name"));
		user.setMiddleName(Profile.getRSString(rs, "middle_name"));
		user.setLastName(Profile.getRSString(rs, "last_name"));
		user.setUserName(Profile.getRSString(rs, "user_name"));
		user.setPassword(Profile.getRSString(rs, "password"));
		user.set("PROCESSOR_PIN", Profile.getRSString(rs, "processor_pin"));
		user.setSSN(Profile.getRSString(rs, "ssn"));
		user.setStreet(Profile.getRSString(rs, "address1"));
		user.setStreet2(Profile.getRSString(rs, "address2"));
		user.setCity(Profile.getRSString(rs, "city"));
		user.setState(Profile.getRSString(rs, "state"));
		user.setZipCode(Profile.getRSString(rs, "zip"));
		String entProfile = Profile.getRSString(rs, "ent_sys_type");
		// Only the exact value "PROFILE" marks profile entitlements; null or anything else sets
		// false.
		if (entProfile != null && entProfile.equals("PROFILE")) {
			user.setUsingEntProfiles(true);
		} else {
			user.setUsingEntProfiles(false);
		}
		entProfile = null;
		// if no country, use default of USA
		String country = Profile.getRSString(rs, "country");
		if (country == null) {
			user.setCountry("USA");
		} else {
			user.setCountry(country);
		}

		user.setPhone(Profile.getRSString(rs, "home_phone"));
		user.setPhone2(Profile.getRSString(rs, "work_phone"));
		user.setEmail(Profile.getRSString(rs, "email_address"));
		user.set("MOTHERS_MAIDEN", Profile.getRSString(rs, "mothers_maiden"));

		java.sql.Date date = rs.getDate("birth_date");
		if (date != null) {
			// The birth date is stored as MM/dd/yyyy text rather than as a date object.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
			user.put("BIRTH_DATE", dateFormatter.format(date));
		}

		user.setTimeout(String.valueOf(rs.getInt("timeout")));
		user.setPasswordReminder(Profile.getRSString(rs, "pwd_reminder"));
		user.setPasswordReminder2(Profile.getRSString(rs, "PWD_REMINDER2"));
		user.set("PASSWORD_STATUS", String.valueOf(rs.getInt("password_status")));
		user.set("PASSWORD_FAIL_COUNT", String.valueOf(rs.getInt("password_fail_count")));

		java.sql.Timestamp time = rs.getTimestamp("password_lockout_time");
		if (time != null) {
			user.put("PASSWORD_LOCKOUT_TIME", new DateTime(time, locale));
		}

		user.setPersonalBanker(String.valueOf(rs.getInt("personal_banker")));
		user.setGender(String.valueOf(rs.getInt("gender")));
		user.setTitle(Profile.getRSString(rs, "title"));
		user.setGreeting(Profile.getRSString(rs, "greeting"));
		user.setGreetingType(String.valueOf(rs.getInt("GREETING_TYPE")));
		user.setServiceLevel(String.valueOf(rs.getInt("SERVICE_LEVEL")));
		user.setPasswordClue(Profile.getRSString(rs, "reminder"));
		user.setPasswordClue2(Profile.getRSString(rs, "REMINDER2"));
		user.setPreferredContactMethod(Profile.getRSString(rs, "prefer_contact"));
		user.setDataPhone(Profile.getRSString(rs, "data_phone"));
		user.setFaxPhone(Profile.getRSString(rs, "fax_phone"));
		user.setPreferredLanguage(Profile.getRSString(rs, "preferred_lang"));
		user.setTermsAccepted(String.valueOf(rs.getInt("TERMS_ACCEPTED")));

		// set the Terms accepted date if it exists
		java.sql.Timestamp termsAcceptedTime = rs.getTimestamp("TERMS_ACCEPTED_DATE");
		if (termsAcceptedTime != null) {
			// display in MM/dd/yyyy HH:mm:ss
			user.setTermsAcceptedDate(new com.galtezo.util.beans.DateTime(termsAcceptedTime, locale, "MM/dd/yyyy HH:mm:ss"));
		}

		user.setPrimarySecondary(Profile.getRSString(rs, "USER_TYPE"));
		user.setCustId(Profile.getRSString(rs, "cust_id"));
		user.setAccountStatus(String.valueOf(rs.getInt("account_status")));

		// wasNull tells a SQL null from 0: a null affiliate bank becomes -1, while a stored 0
		// stays 0.
		user.setAffiliateBankID(rs.getInt("affiliate_bank_id"));
		if (rs.wasNull()) {
			user.setAffiliateBankID(-1);
		}

		java.sql.Timestamp lastActiveDate = rs.getTimestamp("last_active_date");
		java.sql.Timestamp createDate = rs.getTimestamp("create_date");
		// Create and last active dates are set together, since LAST_ACTIVE_DATE is skipped when it
		// equals the create date.
		setLastActiveDate(user, lastActiveDate, createDate, locale);

		time = rs.getTimestamp("modified_date");
		if (time != null) {
			user.put("MODIFIED_DATE", new DateTime(time, locale));
		}

		time = rs.getTimestamp("directory_date");
		if (time != null) {
			user.put("DIRECTORY_DATE", new DateTime(time, locale));
		}

		if (bBusinessId) {
			user.set("BUSINESS_ID", String.valueOf(rs.getInt("business_id")));
			user.set("PRIMARY_ADMIN", String.valueOf(rs.getInt("primary_admin")));
		}

		// Extended fields of both tables are copied after the fixed ones.
		Profile.setXBeanFields(rs, user, "customer");
		Profile.setXBeanFields(rs, user, "customer_directory");

		try {
			// If country_code is missing from the row, subscriber_number is not read either.
			user.set("MOBILE_DEVICE_COUNTRY_CODE", Profile.getRSString(rs, "country_code"));
			user.set("MOBILE_DEVICE_SUBSCRIBER_NUMBER", Profile.getRSString(rs, "subscriber_number"));
		} catch (Exception e) {
			// if the mobile fields are not in the result set, there is no error
		}
	}

	/**
	 * Sets the create date, and the last active date when it differs from the create date.
	 */
	protected void setLastActiveDate(ExtendABean user, Timestamp lastActiveDate, Timestamp createDate, Locale locale) {
		if (createDate != null) {
			user.put("CREATE_DATE", new DateTime(createDate, locale));
		}
		// A last active date equal to the create date sets only CREATE_DATE; a null create date
		// with a set last active date sets only LAST_ACTIVE_DATE.
		if (lastActiveDate != null && !lastActiveDate.equals(createDate)) {
			user.put("LAST_ACTIVE_DATE", new DateTime(lastActiveDate, locale));
		}
	}

	/**
	 * Gets the user with the given directory ID, with its entitlement group (its USER/1 membership)
	 * and its business ID when it is a business employee, or null when there is none.
	 */
	public User getUserById(int directoryId) throws ProfileException {
		String thisMethod = "CustomerAdapter.getUserById";
		Profile.isInitialized();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		User user = null;

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_GET_USER_BY_ID);
			stmt.setInt(1, directoryId);
			rs = DBUtil.executeQuery(stmt, SQL_GET_USER_BY_ID);
			// Only the first row is used; further rows from the left-joined membership table are
			// ignored.
			if (rs.next()) {
				user = processUserRS(rs, false);
				// getInt gives 0 when the user has no USER/1 membership.
				user.setEntitlementGroupId(rs.getInt("ent_group_id"));
				String businessId = rs.getString("business_id");
				// BUSINESS_ID is set only when a business_employee row joined.
				if (businessId != null) {
					user.set("BUSINESS_ID", businessId);
				}
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return user;
	}

	/**
	 * Gets the session user of the customer with the given profile (directory) ID.
	 */
	public SecureUser getSecureUserByProfileID(int profileId, HashMap extra) throws ProfileException {
		User user = getUserById(profileId);
		if (user == null) {
			// An unknown profile ID is passed to handleError with code 4.
			Profile.handleError("CustomerAdapter.getSecureUserByProfileID", "No user with profile ID " + profileId, 4);
		}
		return user.getSecureUser();
	}

	/**
	 * Gets the business employees that fit the search criteria: those of the criteria's business
	 * (its business ID, else its BUSINESS_ID attribute) and bank, by the same rules as getUserList.
	 */
	public BusinessEmployees getBusinessEmployees(SecureUser sUser, BusinessEmployee employee, boolean setMaxRows, int maxRowCount, HashMap extra)
			throws ProfileException {
		String thisMethod = "CustomerAdapter.getBusinessEmployees";
		Profile.isInitialized();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer(SQL_GET_BUSINESS_EMPLOYEES);
		BusinessEmployees employees = new BusinessEmployees();

		// createGetUsersStatement searches by the BUSINESS_ID attribute
		if (employee.get("BUSINESS_ID") == null && employee.getBusinessId() > 0) {
			employee.set("BUSINESS_ID", String.valueOf(employee.getBusinessId()));
		}
		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			// The extra map is passed through, so UseLikeComparison and the entitlement-profile
			// name modes apply here.
			stmt = createGetUsersStatement(con, sql, employee, false, extra);
			if (setMaxRows) {
				stmt.setMaxRows(maxRowCount);
			}
			rs = DBUtil.executeQuery(stmt, sql.toString());
			while (rs.next()) {
				BusinessEmployee found = processBusinessEmployeeRS(rs);
				// Without a session user each employee keeps the default locale from
				// processUserRS.
				if (sUser != null) {
					found.setLocale(sUser.getLocale());
				}
				employees.add(found);
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return employees;
	}

	/**
	 * Gets the business employees with the given directory IDs (strings).
	 */
	public BusinessEmployees getBusinessEmployeesByIds(ArrayList employeeIds) throws ProfileException {
		String thisMethod = "CustomerAdapter.getBusinessEmployeesByIds";
		Profile.isInitialized();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessEmployees employees = new BusinessEmployees();

		StringBuffer ids = new StringBuffer();
		// Each ID is appended via its string form followed by a comma, as in getUsersByIds.
		for (Object id : employeeIds) {
			ids.append(id).append(",");
		}
		StringBuffer sql = new StringBuffer(SQL_GET_BUSINESS_EMPLOYEES);
		// Comparing the length after appending shows whether any ID produced a condition, so the
		// database is skipped when none did.
		int length = sql.length();
		Profile.appendSQLSelectInt(sql, "c.", "directory_id", ids.toString(), true);
		// no valid ID, no employee
		if (sql.length() == length) {
			return employees;
		}
		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, sql.toString());
			// Binds the same ID string used to build the condition.
			Profile.setStatementInt(stmt, 1, ids.toString(), true);
			rs = DBUtil.executeQuery(stmt, sql.toString());
			while (rs.next()) {
				employees.add(processBusinessEmployeeRS(rs));
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return employees;
	}

	// Builds a BusinessEmployee from the current row of a business employee query
	protected BusinessEmployee processBusinessEmployeeRS(ResultSet rs) throws Exception {
		BusinessEmployee employee = new BusinessEmployee();
		// Reads business_id and primary_admin along with the user fields, then keeps business_id
		// as a typed value too.
		setUserRS(rs, employee, true);
		employee.setBusinessId(rs.getInt("business_id"));
		return employee;
	}

	/**
	 * Tells whether the user has an app registration that is neither deleted nor closed.
	 */
	public boolean isAppRegistrationExists(SecureUser sUser, int directoryId, HashMap extra) throws ProfileException {
		String thisMethod = "CustomerAdapter.isAppRegistrationExists";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_COUNT_APP_REGISTRATIONS);
			stmt.setInt(1, directoryId);
			rs = DBUtil.executeQuery(stmt, SQL_COUNT_APP_REGISTRATIONS);
			// True only when a count row comes back and it is above 0.
			exists = rs.next() && rs.getInt(1) > 0;
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return exists;
	}

	/**
	 * Gets the push tokens, decrypted, of the user's app registrations that have push enabled and
	 * are neither deleted nor closed.
	 */
	public List<String> getPushTokens(int profileId, HashMap extra) throws ProfileException {
		String thisMethod = "CustomerAdapter.getPushTokens";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> pushTokens = new ArrayList<String>();

		try {
			con = DBUtil.getConnection(super.poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_GET_PUSH_TOKENS);
			stmt.setInt(1, profileId);
			// Only registrations whose PUSH_ENABLED is "Y" are returned.
			stmt.setString(2, PUSH_ENABLED_YES);
			rs = DBUtil.executeQuery(stmt, SQL_GET_PUSH_TOKENS);
			while (rs.next()) {
				// Each stored token goes through Profile.dbDecrypt before being added, in the
				// order the database returns them.
				pushTokens.add(Profile.dbDecrypt(rs.getString(1)));
			}
		} catch (Exception ex) {
			Profile.handleError(ex, thisMethod);
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rs);
		}
		return pushTokens;
	}

}
