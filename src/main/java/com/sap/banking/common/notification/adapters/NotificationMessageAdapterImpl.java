/*
 * Stores notification messages in a shared database table and reads them back, so that each
 * cluster can pick up messages written by other clusters. A writer serializes the payload and
 * inserts one row tagged with its source cluster. A reader asks for the highest row id written by
 * any other cluster, then fetches the rows from other clusters within a row-id range. It records,
 * per cluster, the last row id it handled in a separate table, inserting that record once and
 * updating it afterwards. Two purge methods delete messages older than a cutoff given in days or
 * hours. Each method that reaches the database runs one explicit transaction on a pooled
 * connection, commits, rolls back on failure, and always ends the transaction and releases the
 * connection in finally.
 */
package com.sap.banking.common.notification.adapters;

import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.db.PoolException;
import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.beans.GenericNotificationMessage;
import com.sap.banking.common.notification.beans.LastProcessedNotificationMessageInfo;
import com.sap.banking.common.notification.constants.NotificationCommandType;
import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.constants.NotificationModuleType;
import com.sap.banking.common.notification.exception.NotificationMessageException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.serialization.interfaces.SerializationService;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Database access goes through DBUtil. The poolName and dbType fields used throughout are
 * inherited from the superclass.
 */
public class NotificationMessageAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements
	NotificationMessageAdapter {

    /**
     * MAX over an empty match yields SQL NULL, and JDBC getLong maps NULL to 0. So when no other
     * cluster has written a row, the caller gets 0.
     */
    private static final String GET_MAX_NOTIFICATION_MESSAGE_ROW_ID_SQL = "SELECT MAX(NOTIFICATION_MESSAGE_ROW_ID) "
	    + "from DNF_NOTIFICATION_MESSAGE WHERE SOURCE_CLUSTER != ? ";

    /**
     * BETWEEN includes both bounds. The select order of these eleven columns is what the *_INDEX
     * constants below rely on.
     */
    private static final String GET_UNPROCESSED_NOTIFICATION_MESSAGES_SQL = "SELECT NOTIFICATION_MESSAGE_ROW_ID, "
	    + "NOTIFICATION_MESSAGE_ID, NOTIFICATION_MESSAGE, NOTIFICATION_MESSAGE_TYPE, "
	    + "NOTIFICATION_COMMAND_TYPE, NOTIFICATION_MODULE_TYPE, NOTIFICATION_SCOPE_TYPE_ID, "
	    + "PROCESSING_GROUP_NAME, CREATED_DATE_TIME, SOURCE_IP_ADDRESS,SOURCE_CLUSTER "
	    + "FROM DNF_NOTIFICATION_MESSAGE " + "WHERE NOTIFICATION_MESSAGE_ROW_ID BETWEEN ? AND ? "
	    + "AND SOURCE_CLUSTER != ? ";

    /**
     * No row id is supplied, so the row id comes from whatever the table definition provides. This
     * is the statement used when dbType matches neither of the two named types.
     */
    private static final String INSERT_NOTIFICATION_MESSAGE_SQL = "INSERT INTO DNF_NOTIFICATION_MESSAGE "
	    + "( NOTIFICATION_MESSAGE_ID, NOTIFICATION_MESSAGE, "
	    + "NOTIFICATION_MESSAGE_TYPE, NOTIFICATION_COMMAND_TYPE, "
	    + "NOTIFICATION_MODULE_TYPE, NOTIFICATION_SCOPE_TYPE_ID, "
	    + "PROCESSING_GROUP_NAME, CREATED_DATE_TIME, SOURCE_IP_ADDRESS, " + "SOURCE_CLUSTER ) "
	    + "VALUES ( " + "?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
    /**
     * Inserts through the view with a literal row id of 1. The other ten values are placeholders
     * in the same order as the other insert statements, so one binding sequence serves all three.
     */
    private static final String INSERT_NOTIFICATION_MESSAGE_SQL_ASE = "INSERT INTO DNF_NOTIFICATION_MESSAGE_VIEW "
	    + "(NOTIFICATION_MESSAGE_ROW_ID, NOTIFICATION_MESSAGE_ID, NOTIFICATION_MESSAGE, NOTIFICATION_MESSAGE_TYPE, "
	    + "NOTIFICATION_COMMAND_TYPE, NOTIFICATION_MODULE_TYPE, NOTIFICATION_SCOPE_TYPE_ID, "
	    + "PROCESSING_GROUP_NAME, CREATED_DATE_TIME, SOURCE_IP_ADDRESS, "
	    + "SOURCE_CLUSTER ) " + "VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Same column list and placeholder order as the other inserts, with a literal row id of 0.
     */
    private static final String INSERT_NOTIFICATION_MESSAGE_SQL_HANA = "INSERT INTO DNF_NOTIFICATION_MESSAGE "
	    + "(NOTIFICATION_MESSAGE_ROW_ID, NOTIFICATION_MESSAGE_ID, NOTIFICATION_MESSAGE, NOTIFICATION_MESSAGE_TYPE, "
	    + "NOTIFICATION_COMMAND_TYPE, NOTIFICATION_MODULE_TYPE, NOTIFICATION_SCOPE_TYPE_ID, "
	    + "PROCESSING_GROUP_NAME, CREATED_DATE_TIME, SOURCE_IP_ADDRESS, "
	    + "SOURCE_CLUSTER ) " + "VALUES (0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Reads the per-cluster progress record. Column order here fixes the *_NMINFO_INDEX constants.
     */
    private static final String GET_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL = "SELECT CLUSTER_NAME, NOTIFICATION_MESSAGE_ROW_ID, "
	    + "MODIFIED_BY, MODFIED_DATE_TIME "
	    + "FROM DNF_LAST_PROCESSED_NM_INFO " + "WHERE CLUSTER_NAME = ? ";

    private static final String INSERT_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL = "INSERT INTO DNF_LAST_PROCESSED_NM_INFO "
	    + "( CLUSTER_NAME, NOTIFICATION_MESSAGE_ROW_ID, "
	    + "MODIFIED_BY, MODFIED_DATE_TIME ) "
	    + "VALUES ( ?, ?, ?, ? )";

    private static final String UPDATE_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL = "UPDATE DNF_LAST_PROCESSED_NM_INFO "
	    + "SET NOTIFICATION_MESSAGE_ROW_ID=?,MODIFIED_BY=?,MODFIED_DATE_TIME=? "
	    + "WHERE CLUSTER_NAME=?";

    /**
     * Shared by purgeNotificationMessages and deleteNotificationMessages. It has no cluster
     * filter, so it removes old messages from every source cluster.
     */
    private static final String PURGE_NOTIFCATION_MESSAGES_SQL = "DELETE FROM DNF_NOTIFICATION_MESSAGE WHERE CREATED_DATE_TIME <= ?";

    /**
     * One-based positions in the select list of GET_UNPROCESSED_NOTIFICATION_MESSAGES_SQL.
     * Reordering those columns means renumbering these constants.
     */
    private static final int NOTIFICATION_MESSAGE_ROW_ID_INDEX = 1;
    private static final int NOTIFICATION_MESSAGE_ID_INDEX = 2;
    private static final int NOTIFICATION_MESSAGE_INDEX = 3;
    private static final int NOTIFICATION_MESSAGE_TYPE_INDEX = 4;
    private static final int NOTIFICATION_COMMAND_TYPE_INDEX = 5;
    private static final int NOTIFICATION_MODULE_TYPE_INDEX = 6;
    private static final int NOTIFICATION_SCOPE_TYPE_ID_INDEX = 7;
    private static final int PROCESSING_GROUP_NAME_INDEX = 8;
    private static final int CREATED_DATE_TIME_INDEX = 9;
    private static final int SOURCE_IP_ADDRESS_INDEX = 10;
    private static final int SOURCE_CLUSTER_INDEX = 11;

    /**
     * One-based positions in the select list of GET_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL.
     */
    private static final int CLUSTER_NAME_NMINFO_INDEX = 1;
    private static final int NOTIFICATION_MESSAGE_ROW_ID_NMINFO_INDEX = 2;
    private static final int MODIFIED_BY_NMINFO_INDEX = 3;
    private static final int MODFIED_DATE_TIME_NMINFO_INDEX = 4;

    /**
     * Turns payloads into bytes in addNotificationMessage and back in
     * getUnprocessedNotificationMessages. Both directions must use a compatible serializer, or
     * stored rows cannot be read.
     */
    @Autowired
    private SerializationService serializationService;

    private static final Logger logger = LoggerFactory.getLogger(NotificationMessageAdapterImpl.class);

    /**
     * Returns messages from clusters other than clusterName whose row id lies in the inclusive
     * range minNMRowId to maxNMRowId. For example, cluster A asking for 101 to 150 gets every row
     * in that range written by B or C. When no row matches, the result is null rather than an
     * empty list. Any failure while reading or rebuilding a row aborts the whole call, so no
     * partial list is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <V extends Serializable> List<? extends NotificationMessage<V>> getUnprocessedNotificationMessages(
	    String clusterName, long minNMRowId, long maxNMRowId) throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.addNotificationMessage";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	List<NotificationMessage<V>> unprocessedNotificationMessageList = null;
	ResultSet resultSet = null;

	long notificationMessageId = 0;
	long notificationMessageRowId = 0;
	byte[] objectAsBytes = null;
	V message = null;
	NotificationMessage<V> notificationMessage = null;

	NotificationMessageType notificationMessageType = null;
	NotificationCommandType notificationCommandType = null;
	NotificationModuleType notificationModuleType = null;
	long notificationScopeTypeId = Long.MIN_VALUE;
	String processingGroupName = null;
	Date createdDateTime = null;
	String sourceIPAddress = null;
	String sourceCluster = null;
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    // The read runs inside an explicit transaction that is committed after the loop, matching
	    // the pattern of the write methods.
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, GET_UNPROCESSED_NOTIFICATION_MESSAGES_SQL);
	    preparedStatement.setLong(1, minNMRowId);
	    preparedStatement.setLong(2, maxNMRowId);
	    // The cluster name is bound last because the SOURCE_CLUSTER filter comes after the BETWEEN
	    // bounds in the SQL.
	    preparedStatement.setString(3, clusterName);
	    resultSet = DBUtil.executeQuery(preparedStatement, GET_UNPROCESSED_NOTIFICATION_MESSAGES_SQL);
	    while (resultSet.next()) {
		notificationMessageRowId = resultSet.getLong(NOTIFICATION_MESSAGE_ROW_ID_INDEX);
		notificationMessageId = resultSet.getLong(NOTIFICATION_MESSAGE_ID_INDEX);
		objectAsBytes = resultSet.getBytes(NOTIFICATION_MESSAGE_INDEX);
		// The cast to V is unchecked. A payload of another type passes here and fails only where
		// the caller uses it.
		message = (V) serializationService.deserialize(objectAsBytes);
		notificationMessageType = NotificationMessageType.getNotificationMessageType(resultSet
			.getShort(NOTIFICATION_MESSAGE_TYPE_INDEX));
		notificationCommandType = NotificationCommandType.getNotificationCommandType(resultSet
			.getShort(NOTIFICATION_COMMAND_TYPE_INDEX));
		// Only the first module type returned for the stored id is used. If none is returned,
		// next() throws, and the general catch wraps it as a read failure.
		notificationModuleType = (NotificationModuleType) NotificationModuleType.getModuleTypes(
			resultSet.getLong(NOTIFICATION_MODULE_TYPE_INDEX)).iterator().next();
		notificationScopeTypeId = resultSet.getLong(NOTIFICATION_SCOPE_TYPE_ID_INDEX);
		processingGroupName = resultSet.getString(PROCESSING_GROUP_NAME_INDEX);
		// The stored Timestamp is copied into a plain Date. A NULL in the column causes a
		// NullPointerException, which is wrapped like any other read failure.
		createdDateTime = new Date(resultSet.getTimestamp(CREATED_DATE_TIME_INDEX).getTime());
		sourceIPAddress = resultSet.getString(SOURCE_IP_ADDRESS_INDEX);
		sourceCluster = resultSet.getString(SOURCE_CLUSTER_INDEX);
		// The constructor takes the payload and type fields. Row id, message id, scope, source
		// address and source cluster are set afterwards, so each must be copied here for the
		// message to round-trip.
		notificationMessage = new GenericNotificationMessage<>(message, processingGroupName,
			notificationMessageType, notificationCommandType, notificationModuleType,
			createdDateTime);
		notificationMessage.setNotificationMessageRowId(notificationMessageRowId);
		notificationMessage.setNotificationMessageId(notificationMessageId);
		notificationMessage.setNotificationScopeTypeId(notificationScopeTypeId);
		notificationMessage.setSourceIPAddress(sourceIPAddress);
		notificationMessage.setSourceCluster(sourceCluster);
		// The list is created only when the first row arrives, which is why an empty result comes
		// back as null.
		if (unprocessedNotificationMessageList == null) {
		    unprocessedNotificationMessageList = new ArrayList<NotificationMessage<V>>();
		}
		unprocessedNotificationMessageList.add(notificationMessage);
	    }
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException(thisMethod
		    + "Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    // Undoes the transaction before wrapping the cause, so the caller sees a
	    // NotificationMessageException that keeps the original exception.
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(thisMethod
		    + "Failed to read notification message(s) from db.",
		    22009, ex);
	} finally {
	    // A failure here is swallowed, so closeAll below still runs and any exception already
	    // thrown keeps propagating unchanged.
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
	return unprocessedNotificationMessageList;
    }

    /**
     * Returns the highest row id written by any cluster other than clusterName, or 0 when there is
     * none. Long.MIN_VALUE would stay only if the query returned no row at all. An aggregate
     * without GROUP BY always returns one row, so that does not happen in practice.
     */
    @Override
    public long getLatestNotificationMessageRowId(String clusterName) throws Exception {
	String thisMethod = "NotificationMessageAdapter.addNotificationMessage";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	ResultSet resultSet = null;
	long latestNotificationMessageRowId = Long.MIN_VALUE;
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, GET_MAX_NOTIFICATION_MESSAGE_ROW_ID_SQL);
	    preparedStatement.setString(1, clusterName);
	    resultSet = DBUtil.executeQuery(preparedStatement, GET_MAX_NOTIFICATION_MESSAGE_ROW_ID_SQL);
	    if (resultSet.next()) {
		latestNotificationMessageRowId = resultSet.getLong(1);
	    }
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException(thisMethod
		    + "Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(thisMethod
		    + "Failed to read latest notification message from db.", 22009,
		    ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
	return latestNotificationMessageRowId;
    }

    /**
     * Checks every required field before any database work, then serializes the payload, and only
     * then opens a connection. Invalid input or a serialization error therefore never starts a
     * transaction.
     */
    @Override
    public <V extends Serializable> void addNotificationMessage(NotificationMessage<V> notificationMessage)
	    throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.addNotificationMessage";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	byte[] serializedMessage = null;
	String insertSql = "";

	int pIndex = 1;
	// The type match ignores case. Any other value, including null, falls through to the generic
	// insert, because equalsIgnoreCase(null) returns false.
	if("ASE".equalsIgnoreCase(this.dbType)){
		insertSql = INSERT_NOTIFICATION_MESSAGE_SQL_ASE;
	}else if ("HANA".equalsIgnoreCase(this.dbType)){

		insertSql = INSERT_NOTIFICATION_MESSAGE_SQL_HANA;

	}else{
		insertSql = INSERT_NOTIFICATION_MESSAGE_SQL;
		
	}
	// Both the message id and the scope type id below must be strictly positive, so 0 is rejected
	// as well.
	if (notificationMessage.getNotificationMessageId() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	if (notificationMessage.getNotificationMessage() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification Message cannot be NULL");
	}
	if (notificationMessage.getNotificationMessageType() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message type cannot be NULL");
	}
	if (notificationMessage.getNotificationCommandType() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification command type cannot be NULL");
	}
	if (notificationMessage.getNotificationModuleType() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification module type cannot be NULL");
	}
	if (notificationMessage.getNotificationScopeTypeId() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification scope type specified is not valid");
	}
	if (notificationMessage.getNotificationMessageTimeStamp() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification creation timestamp cannot be NULL");
	}
	// Whitespace-only strings are treated like null for group name, source address and source
	// cluster, because each value is trimmed before the length check.
	if (notificationMessage.getProcessingGroupName() == null
		|| notificationMessage.getProcessingGroupName().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification group name cannot be NULL");
	}

	if (notificationMessage.getSourceIPAddress() == null
		|| notificationMessage.getSourceIPAddress().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Source ip address of the notification message cannot be NULL");
	}

	if (notificationMessage.getSourceCluster() == null
		|| notificationMessage.getSourceCluster().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Source cluster of the notification message cannot be NULL");
	}

	try {
	    // The debug line sits inside this try. An exception from the payload's toString is
	    // therefore reported as a serialization failure with code -1009, the same as an error from
	    // serialize itself.
	    logger.debug(thisMethod + " NotificationMessage: " + notificationMessage.getNotificationMessage().toString()
		    + " NotificationScopeType: " + notificationMessage.getNotificationScopeTypeId()
		    + " NotificationCommandType: " + notificationMessage.getNotificationCommandType()
		    + " NotificationMessageType: " + notificationMessage.getNotificationMessageType()
		    + " NotificationModuleType: " + notificationMessage.getNotificationModuleType());
	    serializedMessage = serializationService.serialize(notificationMessage.getNotificationMessage());
	} catch (Exception ex) {
	    throw new NotificationMessageException("Failed to serialize notification message : "
		    + notificationMessage.getUUId(), -1009, ex);
	}

	try {
	    connection = DBUtil.getConnection(this.poolName, true,  2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, insertSql);
	    // Placeholders are bound by a running index. Its order must match the column list shared
	    // by all three insert statements: message id, payload bytes, message type, command type,
	    // module type, scope, group, timestamp, address, cluster.
	    pIndex = 1;
	    preparedStatement.setLong(pIndex++, notificationMessage.getNotificationMessageId());
	    preparedStatement.setBytes(pIndex++, serializedMessage);
	    preparedStatement.setShort(pIndex++, notificationMessage.getNotificationMessageType()
		    .getNotificationMessageTypeId());
	    preparedStatement.setShort(pIndex++, notificationMessage.getNotificationCommandType()
		    .getNotificationCommandTypeId());
	    preparedStatement.setLong(pIndex++, notificationMessage.getNotificationModuleType()
		    .getNotificationModuleTypeId());
	    preparedStatement.setLong(pIndex++, notificationMessage.getNotificationScopeTypeId());
	    preparedStatement.setString(pIndex++, notificationMessage.getProcessingGroupName());
	    // The message timestamp becomes the CREATED_DATE_TIME that the purge methods compare
	    // against their cutoff.
	    preparedStatement.setTimestamp(pIndex++,
		    Profile.convertToTimestamp(notificationMessage.getNotificationMessageTimeStamp()));
	    preparedStatement.setString(pIndex++, notificationMessage.getSourceIPAddress());
	    preparedStatement.setString(pIndex++, notificationMessage.getSourceCluster());
	    DBUtil.executeUpdate(preparedStatement, insertSql);
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException("Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException("Failed to add notification message to db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
    }

    public void updateNotificationMessage() throws Exception {
    }

    /**
     * Returns the stored progress record for clusterName, or null when the cluster has none. A
     * null result is the signal that addLastProcessedNotificationMessageInfo is needed rather than
     * the update. Only the first matching row is read.
     */
    @Override
    public LastProcessedNotificationMessageInfo getLastProcessedNotificationMessageInfo(String clusterName)
	    throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.getLastProcessedNotificationMessageInfo";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	LastProcessedNotificationMessageInfo lastProcessedNMInfo = null;
	ResultSet resultSet = null;
	String currentClusterName = null;
	long notificationMessageRowId = 0;
	String modifiedBy = null;
	Date modifiedDateTime = null;
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, GET_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    preparedStatement.setString(1, clusterName);
	    resultSet = DBUtil.executeQuery(preparedStatement, GET_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    if (resultSet.next()) {
		currentClusterName = resultSet.getString(CLUSTER_NAME_NMINFO_INDEX);
		notificationMessageRowId = resultSet.getLong(NOTIFICATION_MESSAGE_ROW_ID_NMINFO_INDEX);
		modifiedBy = resultSet.getString(MODIFIED_BY_NMINFO_INDEX);
		// A NULL modified time raises a NullPointerException here, which is rolled back and
		// wrapped with code 22009.
		modifiedDateTime = new Date(resultSet.getTimestamp(MODFIED_DATE_TIME_NMINFO_INDEX).getTime());
		lastProcessedNMInfo = new LastProcessedNotificationMessageInfo(currentClusterName,
			notificationMessageRowId, modifiedBy, modifiedDateTime);
	    }
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException(thisMethod
		    + "Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(thisMethod
		    + "Failed to read notification message from db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
	return lastProcessedNMInfo;
    }

    /**
     * Inserts a new progress record for a cluster. The row id check allows 0, so a cluster can be
     * registered before it has processed anything. The update method does not accept 0.
     */
    @Override
    public void addLastProcessedNotificationMessageInfo(LastProcessedNotificationMessageInfo lastProcessedNMInfo)
	    throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.addLastProcessedNotificationMessageInfo";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	if (lastProcessedNMInfo.getClusterName() == null || lastProcessedNMInfo.getClusterName().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification Message cannot be NULL");
	}
	// Only negative row ids are refused here, while updateLastProcessedNotificationMessageInfo
	// refuses 0 as well.
	if (lastProcessedNMInfo.getNotificationMessageRowId() < 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	if (lastProcessedNMInfo.getModifiedBy() == null || lastProcessedNMInfo.getModifiedBy().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	if (lastProcessedNMInfo.getModifiedDateTime() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection,
		    INSERT_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    preparedStatement.setString(1, lastProcessedNMInfo.getClusterName());
	    preparedStatement.setLong(2, lastProcessedNMInfo.getNotificationMessageRowId());
	    preparedStatement.setString(3, lastProcessedNMInfo.getModifiedBy());
	    preparedStatement.setTimestamp(4,
		    Profile.convertToTimestamp(lastProcessedNMInfo.getModifiedDateTime()));
	    DBUtil.executeUpdate(preparedStatement, INSERT_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException("Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException("Failed to add last processed notification message info to db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
    }

    /**
     * Overwrites the row id, modifier and time of an existing progress record. The count returned
     * by executeUpdate is ignored, so updating a cluster that has no record changes nothing and
     * raises no error.
     */
    @Override
    public void updateLastProcessedNotificationMessageInfo(LastProcessedNotificationMessageInfo lastProcessedNMInfo)
	    throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.updateLastProcessedNotificationMessageInfo";
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	if (lastProcessedNMInfo.getClusterName() == null || lastProcessedNMInfo.getClusterName().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification Message cannot be NULL");
	}
	// Requires a positive row id. A record created with 0 by the add method can only be moved
	// forward to 1 or more.
	if (lastProcessedNMInfo.getNotificationMessageRowId() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	if (lastProcessedNMInfo.getModifiedBy() == null || lastProcessedNMInfo.getModifiedBy().trim().length() <= 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	if (lastProcessedNMInfo.getModifiedDateTime() == null) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Notification message id specified is not valid");
	}
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection,
		    UPDATE_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    // Bound in SET order and then WHERE order, so the cluster name goes into the fourth
	    // placeholder.
	    preparedStatement.setLong(1, lastProcessedNMInfo.getNotificationMessageRowId());
	    preparedStatement.setString(2, lastProcessedNMInfo.getModifiedBy());
	    preparedStatement.setTimestamp(3,
		    Profile.convertToTimestamp(lastProcessedNMInfo.getModifiedDateTime()));
	    preparedStatement.setString(4, lastProcessedNMInfo.getClusterName());
	    DBUtil.executeUpdate(preparedStatement, UPDATE_LAST_PROCESSED_NOTIFICATION_MESSAGE_INFO_SQL);
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException("Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(
		    "Failed to modify last processed notification message info to db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
    }

    /**
     * Deletes every message whose creation time is at or before now minus ageInDays. For example,
     * 7 gives 7 × 86,400,000 = 604,800,000 ms before now. A value of 0 deletes everything created
     * up to the current instant, and a negative value throws. It returns the count given back by
     * DBUtil.executeUpdate.
     */
    @Override
    public int purgeNotificationMessages(int ageInDays) throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.purgeNotificationMessages";
	final long numMilliSecsPerDay = 86400000L; // numMilliSecsPerDay =
						   // numMilliSecsPerHour(60 * 60 *
						   // 1000) *
						   // numHoursPerDay(24)
	long numMilliSecsSincePurgeBound = Long.MIN_VALUE;
	int numRowsAffected = 0;
	Timestamp currentTimestamp = null;
	Timestamp purgeBound = null;
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	if (ageInDays < 0) {
	    throw new NotificationMessageException(thisMethod, 1122,
		    "Age in days specified to to purge notification messages is not valid.");
	}
	try {
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, PURGE_NOTIFCATION_MESSAGES_SQL);
	    // numMilliSecsPerDay is a long, so the product is computed in long arithmetic and does not
	    // overflow int.
	    numMilliSecsSincePurgeBound = numMilliSecsPerDay * ageInDays;
	    currentTimestamp = new Timestamp(System.currentTimeMillis());
	    purgeBound = new Timestamp(currentTimestamp.getTime() - numMilliSecsSincePurgeBound);
	    // Subtracting whole days keeps the same fractional second, so this leaves the bound
	    // carrying the same nanosecond part as the current time.
	    purgeBound.setNanos(currentTimestamp.getNanos());
	    preparedStatement.setTimestamp(1, purgeBound);
	    numRowsAffected = DBUtil.executeUpdate(preparedStatement, PURGE_NOTIFCATION_MESSAGES_SQL);
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException("Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(
		    "Failed to modify last processed notification message info to db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
	return numRowsAffected;
    }

    /**
     * Same delete as purgeNotificationMessages, with the cutoff given in hours. Here a negative
     * age means purging is turned off: the method logs that and returns 0 without touching the
     * database. A value of 0 deletes everything created up to now. For example, 24 gives
     * 86,400,000 ms before now.
     */
    @Override
    public int deleteNotificationMessages(int ageInHours) throws NotificationMessageException {
	String thisMethod = "NotificationMessageAdapter.deleteNotificationMessages: ";
	final long numMilliSecsPerHour = 60L * 60L * 1000L;
	// The int is promoted to long before multiplying. It is computed ahead of the negative check,
	// which is harmless because a negative value returns before the product is used.
	long numMilliSecsSincePurgeBound = ageInHours * numMilliSecsPerHour;
	int numRowsAffected = 0;
	Timestamp currentTimestamp = null;
	Timestamp purgeBound = null;
	Connection connection = null;
	PreparedStatement preparedStatement = null;
	if (ageInHours < 0) {
	    logger.info(thisMethod + "Purging Disabled.");
	    return numRowsAffected;
	}
	try {
	    logger.info(thisMethod);
	    connection = DBUtil.getConnection(this.poolName, true, 2);
	    DBUtil.beginTransaction(connection);
	    preparedStatement = DBUtil.prepareStatement(connection, PURGE_NOTIFCATION_MESSAGES_SQL);
	    // The cutoff is taken after the connection and statement are ready, so time spent waiting
	    // for the pool does not move it earlier.
	    currentTimestamp = new Timestamp(System.currentTimeMillis());
	    purgeBound = new Timestamp(currentTimestamp.getTime() - numMilliSecsSincePurgeBound);
	    purgeBound.setNanos(currentTimestamp.getNanos());
	    preparedStatement.setTimestamp(1, purgeBound);
	    numRowsAffected = DBUtil.executeUpdate(preparedStatement, PURGE_NOTIFCATION_MESSAGES_SQL);
	    DBUtil.commit(connection);
	} catch (PoolException pe) {
	    throw new NotificationMessageException("Failed to get a connection from db connection pool.",
		    22009, pe);
	} catch (Exception ex) {
	    DBUtil.rollback(connection);
	    throw new NotificationMessageException(
		    "Failed to modify last processed notification message info to db.",
		    22009, ex);
	} finally {
	    try {
		DBUtil.endTransaction(connection);
	    } catch (Exception e) {
		// ignore the exceptions caused by endTransaction.
	    }
	    DBUtil.closeAll(this.poolName, connection, preparedStatement);
	}
	// Reached only on success, because every failure path above throws before this log line.
	logger.info(thisMethod + "Number of rows affected: " + numRowsAffected);
	return numRowsAffected;
    }
}
