package com.sap.banking.commonutil.adapters.channel;

import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroups;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.profile.interfaces.ChannelAdapter;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This adapter provides implementation for Adapter interface for managing
 * various Channel-related activities.
 * 
 *
 */
public class ChannelAdapterImpl implements ChannelAdapter {

	/**
	 * The width checks in addChannel and modChannel use these limits, so they have to match the
	 * column sizes.
	 */
	public static int COL_ID_LENGTH = 20;
	public static int COL_DESCRIPTION_LENGTH = 255;
	// Standard SQL for channel maintenance
	public static final String SQL_ADD_CH = "INSERT INTO ent_channel_list (channel_id, descr, name, channel_type) "
			+ "VALUES (?,?,?,?)";
	public static final String SQL_MOD_CH = "UPDATE ent_channel_list set " + "descr = ?, name = ?, channel_type = ? "
			+ "WHERE channel_id = ?";
	public static final String SQL_DEL_CH = "DELETE FROM ent_channel_list WHERE channel_id = ?";
	/**
	 * The ORDER BY fixes the order of the lists from getChannels and getchannelIds.
	 */
	public static final String SQL_GET_CHS = "SELECT channel_id, descr, name, channel_type FROM ent_channel_list "
			+ "ORDER BY channel_id";

	public static final String SQL_GET_CHANNEL_ENTITLEMENT_GROUPS = new StringBuilder()
			.append("select ent_group_id, name, ent_group_type, parent_id, svc_bureau_id, modified_date ")
			.append("from entitlement_group where ent_group_type = ?").toString();

	public static final String SQL_GET_ENTITLEMENT_GROUP_PROPS = new StringBuilder()
			.append("select prop_name, prop_value ").append("from entitlement_gprops where ent_group_id = ?")
			.toString();

	private static Logger logger = LoggerFactory.getLogger(ChannelAdapterImpl.class);
	private static final String MSG_COL_WIDTH_EXCEEDED = "Column width exceeded.";

	/**
	 * Name of the registered connection pool.
	 */
	private String poolName = null;

	private final static String DB_TYPE = "dbType";

	private boolean initialized = false;

	@Autowired
	private DatasourceConfigService datasourceConfigService;

	public String getDbType() {
		return datasourceConfigService.getDbType();
	}

	public void initialize() throws EntitlementException {

		// Must run before any add, modify, delete or read, because every database call looks up
		// connections by poolName, which stays null until this registers the injected data source.
		poolName = ConnectionPool.registerDataSource(dataSource, getDbType());

		initialized = true;
	}

	@Autowired
	DataSource dataSource;

	/**
	 * Add a channel entry. <br>
	 * Member variables of the Channel instance (rather than the 'Extra'
	 * HashMap) are used to provide input values.
	 * 
	 * @param channel
	 *            channel to be added.
	 * @param extra
	 *            HashMap containing adapter specific values; not used
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public void addChannel(Channel channel, Map<String, Object> extra) throws Exception {
		final String thisMethod = "ChannelAdapterImpl.addChannel:";

		// Check for column length
		if ((channel.getId().length() > COL_ID_LENGTH)
				|| (channel.getDescription() != null && channel.getDescription().length() > COL_DESCRIPTION_LENGTH)) {
			// The id must not be null: getId().length() throws before any connection is taken. The
			// width check runs before the empty check, so a 21-character id fails here while an
			// empty id fails below.
			throw new Exception(thisMethod + MSG_COL_WIDTH_EXCEEDED);
		}

		// Channel Id must be set
		if (channel.getId().length() == 0) {
			throw new Exception(thisMethod + "Null channel id.");
		}

		// Build the update statement
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			// Create database connection
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);

			stmt = DBUtil.prepareStatement(con, SQL_ADD_CH);

			// Initialize statement
			stmt.setString(1, channel.getId());
			// Description is optional
			if (channel.getDescription() != null) {
				stmt.setString(2, channel.getDescription());
			} else {
				stmt.setNull(2, Types.VARCHAR);
			}

			// Set Name if it is passed in, otherwise use id
			if (channel.getName() != null) {
				stmt.setString(3, channel.getName());
			} else {
				// A null name is stored as the id, so name is never null for channels added here.
				stmt.setString(3, channel.getId());
			}
			// Set channel type if one is passed in, otherwise default to 1
			if (channel.getChannelType() != 0) {
				stmt.setInt(4, channel.getChannelType());
			} else {
				// A type of 0 counts as unset and is stored as 1. modChannel has no such default
				// and writes 0 as given.
				stmt.setInt(4, 1);
			}

			// Update database
			DBUtil.executeUpdate(stmt, SQL_ADD_CH);

		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				// The whole chain of SQLExceptions is logged only at debug level; callers get only
				// the generic message, without the cause.
				for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) {
					logger.debug(thisMethod + e1.getMessage());
				}
			}

			// Altough the real exception was logged but by default a too generic user friendly exception
			// msg is forwarded to the user.
			String msg = "Error in adding channel.";
			logger.error(thisMethod + msg);
			throw new Exception(msg);
		} finally {
			DBUtil.closeStatement(stmt);
			// Return database connection
			DBUtil.returnConnection(poolName, con);
		}
	}

	/**
	 * Modifies the description, name and type of an existing channel.
	 * 
	 * @param channel
	 *            Channel object containing the channel identier and the new
	 *            description
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public void modChannel(Channel channel, Map<String, Object> extra) throws Exception {
		final String thisMethod = "ChannelAdapterImpl.modChannel:";

		// Check for column length
		if (channel.getDescription() != null && (channel.getDescription().length() > COL_DESCRIPTION_LENGTH)) {
			throw new Exception(thisMethod + MSG_COL_WIDTH_EXCEEDED);
		}

		// Build the SQL statement
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			// Create a database connection
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, SQL_MOD_CH);

			// Initialize statement
			stmt.setString(1, channel.getDescription());
			// Set Name if it is passed in, otherwise use id
			if (channel.getName() != null) {
				stmt.setString(2, channel.getName());
			} else {
				stmt.setString(2, channel.getId());
			}
			// The type is written as given, including 0.
			stmt.setInt(3, channel.getChannelType());
			stmt.setString(4, channel.getId());

			// Update database
			DBUtil.executeUpdate(stmt, SQL_MOD_CH);

		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) {
					logger.debug(thisMethod + e1.getMessage());
				}
			}

			// Altough the real exception was logged but by default a too generic user friendly exception
			// msg is forwarded to the user.
			String msg = "Error in modifying channel.";
			logger.error(thisMethod + msg);
			throw new Exception(msg);
		} finally {
			DBUtil.closeStatement(stmt);
			// Return database connection
			DBUtil.returnConnection(poolName, con);
		}
	}

	/**
	 * Deletes a channel.
	 * 
	 * @param channelId
	 *            channel identifier
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public void delChannel(String channelId, Map<String, Object> extra) throws Exception {

		final String thisMethod = "ChannelAdapterImpl.delChannel:";

		if (channelId == null) {
			throw new NullPointerException("Null channel Id.");
		}

		// Build the SQL statement
		Connection con = null;
		PreparedStatement stmt = null;
		String msg = null;

		try {
			// Create a database connection
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
			stmt = DBUtil.prepareStatement(con, SQL_DEL_CH);

			// Initialize statement
			stmt.setString(1, channelId);

			// Execute statement
			if (DBUtil.executeUpdate(stmt, SQL_DEL_CH) == 0) {
				msg = "Channel not found.";
				logger.error(thisMethod + msg);
				throw new Exception(msg);
			}

		} catch (SQLException e) {

			if (logger.isDebugEnabled()) {
				for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) {
					logger.debug(thisMethod + e1.getMessage());
				}
			}

			// Altough the real exception was logged but by default a too generic user friendly exception
			// msg is forwarded to the user.
			msg = "Error in modifying channel.";
			logger.error(thisMethod + msg);
			throw new Exception(msg);
		} finally {
			DBUtil.closeStatement(stmt);
			// Return database connection
			DBUtil.returnConnection(poolName, con);
		}
	}

	/**
	 * Gets a list of all available channels.
	 * 
	 * @return List of Channel
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public List<Channel> getChannels() throws Exception {

		final String thisMethod = "ChannelAdapterImpl.getChannels:";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Channel> channels = new ArrayList<Channel>();

		// Build the SQL statement
		try {
			// Create database connection
			con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);

			stmt = DBUtil.prepareStatement(con, SQL_GET_CHS);
			rs = DBUtil.executeQuery(stmt, SQL_GET_CHS);

			Channel ch = null;
			while (rs.next()) {
				ch = new Channel();
				ch.setId(rs.getString(1));
				ch.setDescription(rs.getString(2));
				ch.setName(rs.getString(3));
				ch.setChannelType(rs.getInt(4));
				channels.add(ch);
			}

			if ((channels != null) && !channels.isEmpty()) {

				Iterator channelEntGroupsItr = null;
				EntitlementGroup channelGroup = null;
				// Reuses the open connection of this read; the helper closes only its own
				// statement and result set, so the connection is still returned once, by the
				// closeAll below.
				EntitlementGroups channelEntGroups = getChannelEntitlementGroups(con);
				// The below code updates channelGroupId property using group name and a sort of map may not be
				// constructed
				if ((channelEntGroups != null) && !channelEntGroups.isCaseInsensitiveSort()) {

					for (Channel channel : channels) {

						channelEntGroupsItr = channelEntGroups.iterator();

						if (channelEntGroupsItr != null) {

							while (channelEntGroupsItr.hasNext()) {

								channelGroup = (EntitlementGroup) channelEntGroupsItr.next();
								String channelId = channelGroup.getGroupName();

								// Channels are tied to entitlement groups only by name, compared
								// without case, so group "web" matches channel id "WEB". The first
								// matching group wins; a channel with no matching group keeps its
								// group id unset.
								if (channelId != null && channelId.equalsIgnoreCase(channel.getId())) {
									// Set channel entitlement group id property
									// in corresponding channel entry
									channel.setChannelGroupId(channelGroup.getGroupId());
									break;
								}

							}

						}

					}

				}

			}

		} catch (SQLException e) {

			// Altough the real exception was logged but by default a too generic user friendly exception
			// msg is forwarded to the user.
			String msg = "Error in fetching channels.";
			// Unlike the write methods, the cause is logged here with its stack trace, but callers
			// still get only the generic message.
			logger.error(thisMethod + msg, e);
			throw new Exception(msg);
		} finally {
			// Releases the result set, the statement and the connection, also when the group
			// lookup failed.
			DBUtil.closeAll(poolName, con, stmt, rs);
		}
		return channels;
	}

	/**
	 * Gets a list of all available channels.
	 * 
	 * @return List of Channel
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public List<Channel> getChannels(Map<String, Object> extra) throws Exception {
		return getChannels();
	}

	/**
	 * Helper method - gets a list of channel id's.
	 * 
	 * @return List of Channel id's
	 * @throws Exception
	 *             description of the error condition
	 */
	public List<String> getchannelIds() throws Exception {

		// Create array
		List<String> chIds = new ArrayList<String>(5);
		// Ids come in the channel_id order of getChannels, which also fills in group ids that this
		// list does not use.
		List<Channel> channels = getChannels();

		if ((channels != null) && !channels.isEmpty()) {
			Channel ch = null;
			Iterator<Channel> i = channels.iterator();

			while (i.hasNext()) {

				ch = (Channel) i.next();

				if (ch != null) {
					chIds.add(ch.getId());
				}

			}
		}

		return chIds;

	}

	/**
	 * Helper method - gets a list of channel id's.
	 * 
	 * @return List of Channel id's
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public List<String> getChannelIds(Map<String, Object> extra) throws Exception {
		return getchannelIds();
	}

	/**
	 * Retrieves channel by id
	 * 
	 * @param channelId
	 *            channel identifier
	 * @return Channel object of the corresponding channel
	 * @throws Exception
	 *             description of the error condition
	 */
	@Override
	public Channel getChannelById(String channelId, Map<String, Object> extra) throws Exception {

		final java.lang.String thisMethod = "ChannelAdapterImpl.getChannelById:";

		// Each lookup rereads the whole table and its group mapping, then scans it in order. A
		// null channelId throws NullPointerException as soon as one channel exists.
		List<Channel> channels = getChannels();

		Channel ch = null;

		if ((channels != null) && !channels.isEmpty()) {
			Iterator<Channel> i = channels.iterator();

			while (i.hasNext()) {

				ch = i.next();

				if ((ch != null) && channelId.equals(ch.getId())) {
					// Returns a clone of the entry just read, not the list element itself.
					return (Channel) ch.clone();
				}

			}
		}

		// Reached both for an unknown id and for an empty table.
		String msg = "Channel not found.";
		logger.error(thisMethod + msg);
		throw new Exception(msg);

	}

	/**
	 * Gets List of EntitlementGroups
	 *
	 * @return List of EntitlementGroups
	 * @throws EntitlementException
	 */
	private EntitlementGroups getChannelEntitlementGroups(Connection con) throws EntitlementException {
		String thisMethod = "EntitlementAdapter.getChannelEntitlementGroups";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		EntitlementGroup entGroup = null;

		EntitlementGroups groups = new EntitlementGroups();

		try {

			stmt = DBUtil.prepareStatement(con, SQL_GET_CHANNEL_ENTITLEMENT_GROUPS);
			// Only groups of type "Channel" are read; their ids and names are all that the name
			// matching needs.
			stmt.setString(1, "Channel");
			rs = DBUtil.executeQuery(stmt, SQL_GET_CHANNEL_ENTITLEMENT_GROUPS);
			// Channel entitlement group ids and names are
			// retrieved using below code
			while (rs.next()) {
				entGroup = new EntitlementGroup();
				int groupId = rs.getInt("ent_group_id");
				entGroup.setEntGroupType("Channel");
				entGroup.setGroupId(groupId);
				String groupName = rs.getString("name");
				entGroup.setGroupName(groupName);
				groups.add(entGroup);
			}

		} catch (EntitlementException entExc) {
			// An EntitlementException is rewrapped as it is; any other failure, including
			// SQLException, is wrapped with this method name and code 2.
			throw new EntitlementException(entExc);
		} catch (Exception e) {
			throw new EntitlementException(e, thisMethod, 2);
		} finally {
			// Closes only the statement and result set; the connection belongs to the caller and
			// stays open for it.
			DBUtil.closeAll(stmt, rs);
		}
		return groups;
	}

}
