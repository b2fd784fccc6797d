/*
 * Stores mobile app device registrations in the MBK_APP_REGISTRATION table through JDBC. It
 * supports lookup by id, search by example, insert, update, a status-only delete and a purge of
 * closed rows. Registration ids have two forms: the table holds the plain form and returned beans
 * carry the Profile.dbEncrypt form, so most methods decrypt the id on the way in and encrypt it on
 * the way out. Push tokens are the reverse, encrypted in the table and plain in returned beans,
 * while auth tokens are written as a one-way hash salted with the plain registration id. Each
 * database method opens its own connection from poolName, closes it in a finally block, and turns
 * errors into AppRegistrationException.
 */
package com.sap.banking.appregistration.adapter;

import com.galtezo.beans.SecureUser;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.DebugLog;
import com.sap.banking.appregistration.adapter.interfaces.AppRegistrationAdapter;
import com.sap.banking.appregistration.beans.AppRegistration;
import com.sap.banking.appregistration.beans.AppRegistrationCriteria;
import com.sap.banking.appregistration.exceptions.AppRegistrationException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool name used for every connection is the inherited poolName field.
 */
public class AppRegistrationAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements AppRegistrationAdapter {
	private static final Logger logger = LoggerFactory.getLogger(AppRegistrationAdapterImpl.class);
	
	/**
	 * Fifteen placeholders in the listed column order; addAppRegistration binds them by position 1
	 * to 15, so adding a column means renumbering there.
	 */
	private static final String SQL_ADD_APP_REGISTRATION = "insert into MBK_APP_REGISTRATION " +
			"(REGISTRATION_ID , DIRECTORY_ID, PUSH_TOKEN, PUSH_TOKEN_UPDATED_DATE, DEVICE_NAME, DEVICE_PLATFORM , DEVICE_UNIQUE_ID, DEVICE_HOME_LOCATION, PUSH_ENABLED, AUTH_TOKEN,AUTH_TOKEN_UPDATED_DATE,STATUS,TCACCEPTED,TCACCEPTED_DATE,LASTACCESSED_DATE) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?)";	
		
	/**
	 * Only these eight columns change on modify; directory id, device name, unique id, home
	 * location and the terms-acceptance fields keep their inserted values. The ninth placeholder
	 * is the plain registration id.
	 */
	private static final String SQL_MODIFY_APP_REGISTRATION = "update MBK_APP_REGISTRATION set " +
			"PUSH_TOKEN=?, " + 
			"PUSH_TOKEN_UPDATED_DATE=?, " +
			"PUSH_ENABLED=?, " +
			"AUTH_TOKEN=?, " +
			"AUTH_TOKEN_UPDATED_DATE=?, " +
			"DEVICE_PLATFORM=?, " +
			"STATUS=?, " + 
			"LASTACCESSED_DATE=? " + 
			"where REGISTRATION_ID=?" ;

	/**
	 * Marks the row instead of removing it, so a deleted registration is still returned by both
	 * lookups unless the caller filters on status.
	 */
	private static final String SQL_DELETE_APP_REGISTRATION = "update MBK_APP_REGISTRATION set STATUS='DELETED' where REGISTRATION_ID=?";
	
	/**
	 * Columns are read back by name through the constants below, so their order in the table does
	 * not matter.
	 */
	private static final String SQL_GET_APP_REGISTRATION_BY_ID = "select * from MBK_APP_REGISTRATION where REGISTRATION_ID=?";

	/**
	 * Base query with no WHERE clause; getAppRegistrations appends its filter conditions to a copy
	 * of it.
	 */
	private static final String SQL_GET_APPREGISTRATIONS = "select * from MBK_APP_REGISTRATION";
	
	/**
	 * Column names shared by row mapping and criteria filters; each must match the table column
	 * exactly.
	 */
	private static final String REGISTRATION_ID = "REGISTRATION_ID";
	private static final String DIRECTORY_ID = "DIRECTORY_ID";
	private static final String PUSH_TOKEN = "PUSH_TOKEN";
	private static final String PUSH_TOKEN_UPDATED_DATE = "PUSH_TOKEN_UPDATED_DATE";
	private static final String DEVICE_NAME = "DEVICE_NAME";
	private static final String DEVICE_PLATFORM = "DEVICE_PLATFORM";
	private static final String DEVICE_UNIQUE_ID = "DEVICE_UNIQUE_ID";
	private static final String DEVICE_HOME_LOCATION = "DEVICE_HOME_LOCATION";
	private static final String PUSH_ENABLED = "PUSH_ENABLED";
	private static final String AUTH_TOKEN = "AUTH_TOKEN";
	private static final String AUTH_TOKEN_UPDATED_DATE = "AUTH_TOKEN_UPDATED_DATE";
	private static final String STATUS = "STATUS";
	private static final String TCACCEPTED = "TCACCEPTED";
	private static final String TCACCEPTED_DATE = "TCACCEPTED_DATE";
	private static final String LASTACCESSED_DATE = "LASTACCESSED_DATE";
	/**
	 * Physically removes only rows whose status is CLOSED; rows marked DELETED by
	 * deleteAppRegistration are not matched by this statement.
	 */
	private static final String SQL_DELETE_CLOSED_APPS = "delete from MBK_APP_REGISTRATION where STATUS='CLOSED'";

	/**
	 * Decrypts the caller's id to query by the stored plain value and maps at most the first row,
	 * returning null when none matches. The bean comes back with the id re-encrypted and the push
	 * token decrypted, while the auth token is returned as stored, which is a hash after any
	 * modify that did not skip hashing.
	 */
	@Override
	public AppRegistration getAppRegistrationById(SecureUser sUser, String id, Map<String, Object> extra) throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.getAppRegistration";
		AppRegistration appRegistration = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			conn = DBUtil.getConnection(poolName, true,Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(conn, SQL_GET_APP_REGISTRATION_BY_ID);
			stmt.setString(1, Profile.dbDecrypt(id));
			rset = DBUtil.executeQuery(stmt, SQL_GET_APP_REGISTRATION_BY_ID);
			if (rset.next()) {
				appRegistration = new AppRegistration();
				appRegistration.setRegistrationID(Profile.dbEncrypt(rset.getString(REGISTRATION_ID)));
				// getInt returns 0 when the directory id column is SQL NULL.
				appRegistration.setDirectoryId(rset.getInt(DIRECTORY_ID));
				appRegistration.setPushToken(Profile.dbDecrypt(rset.getString(PUSH_TOKEN)));
				appRegistration.setPushTokenUpdatedDate(rset.getTimestamp(PUSH_TOKEN_UPDATED_DATE));
				appRegistration.setDeviceName(rset.getString(DEVICE_NAME));
				appRegistration.setDevicePlatform(rset.getString(DEVICE_PLATFORM));
				appRegistration.setDeviceUniqueID(rset.getString(DEVICE_UNIQUE_ID));
				appRegistration.setDeviceHomeLocation(rset.getString(DEVICE_HOME_LOCATION));
				appRegistration.setPushEnabled(rset.getString(PUSH_ENABLED));
				appRegistration.setAuthToken(rset.getString(AUTH_TOKEN));
				appRegistration.setAuthTokenUpdatedDate(rset.getTimestamp(AUTH_TOKEN_UPDATED_DATE));
				appRegistration.setStatus(rset.getString(STATUS));
				appRegistration.setTcAccepted(rset.getString(TCACCEPTED));
				appRegistration.setTcAcceptedDate(rset.getTimestamp(TCACCEPTED_DATE));
				appRegistration.setLastAccessedDate(rset.getTimestamp(LASTACCESSED_DATE));
			}
		}catch(Exception e) {
			// handleError always throws, so the return below is reached only on success or when no
			// row matched.
			handleError(e,thisMethod);
		}finally {
			DBUtil.closeAll(poolName, conn, stmt, rset);
		}
		return appRegistration;
	}

	/**
	 * The registration id is inserted exactly as supplied, not decrypted, so the caller passes the
	 * plain id. After the insert the same bean is given the encrypted id and returned, which
	 * changes the caller's object.
	 */
	@Override
	public AppRegistration addAppRegistration(SecureUser sUser, AppRegistration appRegistration, Map<String, Object> extra) throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.addAppRegistration";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(conn, SQL_ADD_APP_REGISTRATION);
			stmt.setString(1, appRegistration.getRegistrationID());
			stmt.setInt(2, appRegistration.getDirectoryId());
			stmt.setString(3, Profile.dbEncrypt(appRegistration.getPushToken()));
			stmt.setTimestamp(4, getTimestamp(appRegistration.getPushTokenUpdatedDate()));
			stmt.setString(5, appRegistration.getDeviceName());
			stmt.setString(6, appRegistration.getDevicePlatform());
			stmt.setString(7, appRegistration.getDeviceUniqueID());
			stmt.setString(8, appRegistration.getDeviceHomeLocation());
			stmt.setString(9, appRegistration.getPushEnabled());
			// AUTH_TOKEN always starts as NULL on insert whatever the bean holds, though its
			// updated date is still written; only modifyAppRegistration sets the token.
			stmt.setString(10, null);
			stmt.setTimestamp(11, getTimestamp(appRegistration.getAuthTokenUpdatedDate()));
			stmt.setString(12, appRegistration.getStatus());
			stmt.setString(13, appRegistration.getTcAccepted());
			stmt.setTimestamp(14, getTimestamp(appRegistration.getTcAcceptedDate()));
			stmt.setTimestamp(15, getTimestamp(appRegistration.getLastAccessedDate()));
			DBUtil.execute(stmt, SQL_ADD_APP_REGISTRATION);
			// Reached only if execute did not throw, so on failure the bean keeps its plain id.
			appRegistration.setRegistrationID(Profile.dbEncrypt(appRegistration.getRegistrationID()));
		}catch(Exception e) {
			handleError(e,thisMethod);
		}finally {
			DBUtil.closeAll(poolName, conn, stmt);
		}
		return appRegistration;
	}

	/**
	 * The caller passes the encrypted id; it is decrypted once and used both as the WHERE key and
	 * as the hash salt. The bean is returned as it came in, so its auth token is the supplied
	 * value, not the hash that was stored.
	 */
	@Override
	public AppRegistration modifyAppRegistration(SecureUser sUser, AppRegistration appRegistration, Map<String, Object> extra)
			throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.modifyAppRegistration";
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean skipAuthTokenEncryption = false;
		try {
			String appRegistrationId = Profile.dbDecrypt(appRegistration.getRegistrationID());
			conn = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(conn, SQL_MODIFY_APP_REGISTRATION);
			stmt.setString(1, Profile.dbEncrypt(appRegistration.getPushToken()));
			stmt.setTimestamp(2, getTimestamp(appRegistration.getPushTokenUpdatedDate()));
			stmt.setString(3, appRegistration.getPushEnabled());
			if (extra != null && extra.get("skipAuthTokenEncryption") != null) {
				// The value must be a Boolean; any other type throws ClassCastException, which the
				// catch below wraps with code 16002. A null extra map or a missing key leaves
				// hashing on.
				skipAuthTokenEncryption = (Boolean) extra.get("skipAuthTokenEncryption");
			}
			// the auth token is stored as a one-way hash salted with the registration id
			if (skipAuthTokenEncryption) {
				// The token is written exactly as supplied; a value read back from the table is
				// already a hash and would be hashed a second time on the other branch.
				stmt.setString(4, appRegistration.getAuthToken());
			} else {
				stmt.setString(4, Profile.doOneWayHash(appRegistration.getAuthToken(), appRegistrationId));
			}
			stmt.setTimestamp(5, getTimestamp(appRegistration.getAuthTokenUpdatedDate()));
			stmt.setString(6, appRegistration.getDevicePlatform());
			stmt.setString(7, appRegistration.getStatus());
			stmt.setTimestamp(8, getTimestamp(appRegistration.getLastAccessedDate()));
			stmt.setString(9, appRegistrationId);
			DBUtil.execute(stmt, SQL_MODIFY_APP_REGISTRATION);
		}catch(Exception e) {
			handleError(e,thisMethod);
		}finally {
			DBUtil.closeAll(poolName, conn, stmt);
		}
		return appRegistration;
	}

	/**
	 * Decrypts the id and sets status to DELETED; nothing here checks how many rows were updated.
	 */
	@Override
	public void deleteAppRegistration(SecureUser sUser, String appRegistrationID, Map<String, Object> extra) throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.deleteAppRegistration";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(conn, SQL_DELETE_APP_REGISTRATION);
			stmt.setString(1, Profile.dbDecrypt(appRegistrationID));
			DBUtil.execute(stmt, SQL_DELETE_APP_REGISTRATION);
		}catch(Exception e) {
			handleError(e,thisMethod);
		}finally {
			DBUtil.closeAll(poolName, conn, stmt);
		}
	}

	/**
	 * Builds a filter from the fields of the criteria's registration bean through Profile's append
	 * helpers, binds the same values in the same order, and maps every matching row the way
	 * getAppRegistrationById maps one.
	 */
	@Override
	public List<AppRegistration> getAppRegistrations(SecureUser user, AppRegistrationCriteria criteria, Map<String, Object> extra)
			throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.getAppRegistrations";
		try {
			Profile.isInitialized();
		} catch (ProfileException e1) {
			throw new AppRegistrationException(thisMethod, e1.code, e1);
		}
		// A null criteria, or one without a registration bean, is rejected with code 100750 before
		// any connection is opened.
		if (criteria == null || (criteria != null  && criteria.getAppRegistration()==null)) {
			throw new AppRegistrationException(thisMethod, 100750,"The specified app registration is null");
		}
		AppRegistration appRegistration = criteria.getAppRegistration();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		StringBuffer sql = new StringBuffer(SQL_GET_APPREGISTRATIONS);
		List<AppRegistration> appRegistrations = new ArrayList<>();
		boolean bAdded = false;
		try {
			String appRegistrationId = appRegistration.getRegistrationID();
			// Only a non-blank id is decrypted; a blank one is passed unchanged to the append and
			// bind calls.
			if(StringUtils.isNotBlank(appRegistrationId)) {
				appRegistrationId = Profile.dbDecrypt(appRegistration.getRegistrationID());
			}
			// bAdded is passed through every append call, each taking the previous result and
			// returning the new one, so these calls must stay in sequence.
			bAdded = Profile.appendSQLSelectString(sql, REGISTRATION_ID, appRegistrationId, bAdded);
			// The push token filter is encrypted because the column stores the encrypted form;
			// binding repeats the same encryption.
			bAdded = Profile.appendSQLSelectString(sql, PUSH_TOKEN, Profile.dbEncrypt(appRegistration.getPushToken()), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, DEVICE_NAME, appRegistration.getDeviceName(), bAdded);
			// This null check is repeated at binding; the two checks must stay paired, or every
			// later placeholder position would shift.
			if(appRegistration.getDirectoryId()!=null) {
				bAdded = Profile.appendSQLSelectInt(sql, DIRECTORY_ID, appRegistration.getDirectoryId().intValue(), bAdded);
			}
			bAdded = Profile.appendSQLSelectString(sql, DEVICE_PLATFORM, appRegistration.getDevicePlatform(), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, DEVICE_UNIQUE_ID, appRegistration.getDeviceUniqueID(), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, DEVICE_HOME_LOCATION, appRegistration.getDeviceHomeLocation(), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, PUSH_ENABLED, appRegistration.getPushEnabled(), bAdded);
			// The plain auth token is hashed with the same salt modifyAppRegistration uses, the
			// decrypted id, so it can be compared with the stored hash. This overwrites the token
			// on the caller's criteria bean.
			if (StringUtils.isNotBlank(appRegistration.getAuthToken())) {
				appRegistration.setAuthToken(Profile.doOneWayHash(appRegistration.getAuthToken(), appRegistrationId));
			}
			bAdded = Profile.appendSQLSelectString(sql, AUTH_TOKEN, appRegistration.getAuthToken(), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, STATUS, appRegistration.getStatus(), bAdded);
			bAdded = Profile.appendSQLSelectString(sql, TCACCEPTED, appRegistration.getTcAccepted(), bAdded);
			// The four dates are converted once and reused by both the append and the bind steps,
			// so both see the same value, each compared with "=".
			Date pushTokenUpdatedDate = Profile.convertToDate(appRegistration.getPushTokenUpdatedDate());
			Date authTokenUpdatedDate = Profile.convertToDate(appRegistration.getAuthTokenUpdatedDate());
			Date tcAcceptedDate = Profile.convertToDate(appRegistration.getTcAcceptedDate());
			Date lastAccessedDate = Profile.convertToDate(appRegistration.getLastAccessedDate());
			bAdded = Profile.appendSQLSelectDate(sql, PUSH_TOKEN_UPDATED_DATE, pushTokenUpdatedDate, "=", bAdded);
			bAdded = Profile.appendSQLSelectDate(sql, AUTH_TOKEN_UPDATED_DATE, authTokenUpdatedDate, "=", bAdded);
			bAdded = Profile.appendSQLSelectDate(sql, TCACCEPTED_DATE, tcAcceptedDate, "=", bAdded);
			bAdded = Profile.appendSQLSelectDate(sql, LASTACCESSED_DATE, lastAccessedDate, "=", bAdded);
			con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, sql.toString());
			// Binding repeats the append calls field for field in the same order; idx starts at 1
			// and each setter returns the next placeholder position.
			int idx = 1;
			idx = Profile.setStatementString(stmt, idx, appRegistrationId, REGISTRATION_ID, true);
			idx = Profile.setStatementString(stmt, idx, Profile.dbEncrypt(appRegistration.getPushToken()), PUSH_TOKEN, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getDeviceName(), DEVICE_NAME, true);
			if(appRegistration.getDirectoryId()!=null) {
				idx = Profile.setStatementInt(stmt, idx, appRegistration.getDirectoryId().intValue(), true);
			}
			idx = Profile.setStatementString(stmt, idx, appRegistration.getDevicePlatform(), DEVICE_PLATFORM, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getDeviceUniqueID(), DEVICE_UNIQUE_ID, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getDeviceHomeLocation(), DEVICE_HOME_LOCATION, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getPushEnabled(), PUSH_ENABLED, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getAuthToken(), AUTH_TOKEN, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getStatus(), STATUS, true);
			idx = Profile.setStatementString(stmt, idx, appRegistration.getTcAccepted(), TCACCEPTED, true);
			idx = Profile.setStatementDate(stmt, idx, pushTokenUpdatedDate, true);
			idx = Profile.setStatementDate(stmt, idx, authTokenUpdatedDate, true);
			idx = Profile.setStatementDate(stmt, idx, tcAcceptedDate, true);
			idx = Profile.setStatementDate(stmt, idx, lastAccessedDate, true);
			rset = DBUtil.executeQuery(stmt, sql.toString());
			// Every matching row is mapped; no match yields an empty list, not null.
			while (rset.next()) {
				AppRegistration appReg = new AppRegistration();
				appReg.setRegistrationID(Profile.dbEncrypt(rset.getString(REGISTRATION_ID)));
				appReg.setDirectoryId(rset.getInt(DIRECTORY_ID));
				appReg.setPushToken(Profile.dbDecrypt(rset.getString(PUSH_TOKEN)));
				appReg.setPushTokenUpdatedDate(rset.getTimestamp(PUSH_TOKEN_UPDATED_DATE));
				appReg.setDeviceName(rset.getString(DEVICE_NAME));
				appReg.setDevicePlatform(rset.getString(DEVICE_PLATFORM));
				appReg.setDeviceUniqueID(rset.getString(DEVICE_UNIQUE_ID));
				appReg.setDeviceHomeLocation(rset.getString(DEVICE_HOME_LOCATION));
				appReg.setPushEnabled(rset.getString(PUSH_ENABLED));
				appReg.setAuthToken(rset.getString(AUTH_TOKEN));
				appReg.setAuthTokenUpdatedDate(rset.getTimestamp(AUTH_TOKEN_UPDATED_DATE));
				appReg.setStatus(rset.getString(STATUS));
				appReg.setTcAccepted(rset.getString(TCACCEPTED));
				appReg.setTcAcceptedDate(rset.getTimestamp(TCACCEPTED_DATE));
				appReg.setLastAccessedDate(rset.getTimestamp(LASTACCESSED_DATE));
				appRegistrations.add(appReg);
			}
			return appRegistrations;
		} catch (Exception ex) {
			// Profile.handleError decides the outcome, and a ProfileException it throws is
			// rewrapped with its code kept. If it returns without throwing, control falls through
			// to the final return with whatever rows were already added.
			try {
				Profile.handleError(ex, thisMethod);
			} catch (ProfileException e) {
				throw new AppRegistrationException(thisMethod, e.code, e);
			}
		} finally {
			DBUtil.closeAll(super.poolName, con, stmt, rset);
		}
		return appRegistrations;
	}

	/**
	 * Converts a java.util.Date to a JDBC Timestamp with the same millisecond value; a date whose
	 * getTime() is 1500 gives a Timestamp at 1500 ms. Null maps to null, so setTimestamp writes
	 * SQL NULL.
	 */
	private Timestamp getTimestamp(java.util.Date date) {
		if (date == null) {
			return null;
		} 
		return new Timestamp(date.getTime());
	}
	
	/**
	 * Always throws. An AppRegistrationException passes through unchanged so its code survives,
	 * and anything else is logged at FINE and wrapped with code 16002 and the given method name.
	 */
	private void handleError(Exception ex,String where) throws AppRegistrationException {
		if(ex instanceof AppRegistrationException) {
			throw (AppRegistrationException)ex;
		}
		DebugLog.log(Level.FINE, "AppRegistrationAdapter.handleError: "+ex.getMessage());
		throw new AppRegistrationException(where, 16002, ex);
	}
	
	/**
	 * Takes no user or criteria and removes every CLOSED row in one statement, with no row-count
	 * check.
	 */
	@Override
	public void cleanupAppRegistration(Map<String, Object> extra) throws AppRegistrationException {
		String thisMethod = "AppRegistrationAdapter.cleanupAppRegistration";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(conn, SQL_DELETE_CLOSED_APPS);
			DBUtil.execute(stmt, SQL_DELETE_CLOSED_APPS);
		}catch(Exception e) {
			handleError(e,thisMethod);
		}finally {
			DBUtil.closeAll(poolName, conn, stmt);
		}		
	}
}
