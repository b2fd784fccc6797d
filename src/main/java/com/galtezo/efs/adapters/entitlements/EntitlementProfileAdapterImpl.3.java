package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of EntitlementProfileAdapter
 *
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter
{
	private String poolId = null;
	private boolean _entChannelOpsCacheOn;
	/**
	 * Every write method checks this flag and throws code 1 when it is false; the read by group
	 * ids does not check it.
	 */
	private boolean initialized = false;
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public EntitlementGroupMembers getProfileUsersByGroupIds(List<Integer> entGroupIds) throws EntitlementException{
		String method = "EntitlementProfileAdapter.getProfileUsersByGroupIds: ";


		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		// Records that the connection was taken here, so the finally block returns it only in that
		// case.
		boolean tookConn = false;
		EntitlementGroupMember member = null;

		EntitlementGroupMembers entitlementGroupMembers = new EntitlementGroupMembers();

		try {
			if(con == null) {
				con = DBUtil.getConnection( poolId, true, 2 );
				tookConn = true;
			}
			int profEntGrpId;
			String sql = "select member_id, profile_ent_group_id from ent_user_profiles where profile_ent_group_id in ( ";
			// A null or empty id list runs no query and returns an empty collection, because "in (
			// )" with no values cannot be sent.
			if (entGroupIds != null && !entGroupIds.isEmpty()) {
				Object[] args = new Object[entGroupIds.size()];
				StringBuffer ids = new StringBuffer();
				int i = 0;
				// Builds one placeholder per id, closing the list on the last one; for ids [4, 9,
				// 12] the clause ends "in (  ? , ? , ?  )" and args are bound in list order as 4,
				// 9, 12.
				while (i< entGroupIds.size()) {
					if (i == entGroupIds.size() -1 ) {
						ids.append(" ?  )");
					} else {
						ids.append(" ? ,");
					}
					args[i] = entGroupIds.get(i);
					i++;
				}

				sql += ids.toString();

				stmt = con.prepareStatement( sql );


				setArgs( stmt, args );

				rs = DBUtil.executeQuery( stmt, sql );

				// Each row becomes a USER member of sub type "1" flagged as using an entitlement
				// profile; the profile group id is used both as its group id and as its profile
				// id.
				while( rs.next() ) {
					member = new EntitlementGroupMember();
					profEntGrpId = rs.getInt("profile_ent_group_id");
					member.setEntitlementGroupId(profEntGrpId);
					member.setId(rs.getString("member_id"));
					member.setEntitltmentProfileId(Integer.toString(profEntGrpId));
					member.setUsingEntProfile(true);
					member.setMemberType("USER");
					member.setMemberSubType("1");

					entitlementGroupMembers.add(member);
				}
			}
		}
		catch( SQLException e ) {
			SQLException e1 = e;
			if( logger.isDebugEnabled() ) {
				// Walks the SQLException chain so each chained driver error is logged at debug
				// level.
				while( e1 != null ) {
					logger.debug( "EntitlementProfileAdapter.getProfileUsersByGroupIds: ", e1 );
					e1 = e1.getNextException();
				}
			}
			throw new EntitlementException( e1, "EntitlementProfileAdapter.getProfileUsersByGroupIds: ",
					2 );
		}
		catch( Exception e ) {
			logger.debug( "EntitlementProfileAdapter.getProfileUsersByGroupIds: ", e );
			throw new EntitlementException( e, "EntitlementProfileAdapter.getProfileUsersByGroupIds: ",
					42 );
		}
		finally {
			// Closes the statement and result set; the connection is handled separately below.
			DBUtil.closeAll( stmt, rs );
			if(tookConn)
				DBUtil.returnConnection( poolId, con );
		}

		return entitlementGroupMembers;
	}


	/**
	 * @param member entitlement group member whose profile is set
	 */
	public void setEntitlementProfile(
			EntitlementGroupMember member) throws EntitlementException {


		// Wraps the member's id, profile id and channel id into a profile and stores it through
		// the public overload, which enforces the same checks.
		EntitlementProfile profile = new EntitlementProfile(member.getId(),
				member.getEntProfileId(), member.getChannelId()); 
		setEntitlementProfile( profile);
	}

	/**
	 * Update the entitlement profile info.
	 * @param profile Entitlement profile information.
	 * @param oldProfile Old Entitlement profile information.
	 * @return Number of records updated.
	 * @exception EntitlementException
	 */
	public int updateEntitlementProfile( EntitlementProfile profile,
			EntitlementProfile oldProfile )
	throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.updateEntitlementProfile";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}
		// Both profile ids must be positive; zero or negative is treated like a missing profile.
		if( oldProfile == null || oldProfile.getProfileIdValue() <= 0 )
			throw new EntitlementException( method + "Old Profile Group is null", 3 );


		if( profile == null || profile.getProfileIdValue() <= 0 )
			throw new EntitlementException( method + "Profile Group is null", 40 );

		if( profile.getMemberId() == null || oldProfile.getMemberId() == null )
			throw new EntitlementException( method + "Member Id is null", 5 );

		// Member ids are compared ignoring case; a profile cannot be moved from one member to
		// another.
		if(!(profile.getMemberId().equalsIgnoreCase(oldProfile.getMemberId())))
			throw new EntitlementException( method + "Member and Old Profile Member donot match", 3 );

		// Moving a member to the profile it already has touches no rows and reports 0.
		if( profile.getProfileIdValue() == oldProfile.getProfileIdValue())
			return 0;

		int result = 0;
		Connection con = null;

		try
		{
			con = DBUtil.getConnection( poolId, true, 2 );

			// The insert parses the string profile id, so it must be present even though its
			// numeric value was already checked.
			if( profile.getProfileId() == null )
			{
				throw new NullPointerException( method );
			}

			EntitlementGroupMember entitlementGroupMember = new EntitlementGroupMember();
			entitlementGroupMember.setId(oldProfile.getMemberId());
			entitlementGroupMember.setEntitlementGroupId(oldProfile.getProfileIdValue());
			// The old row is deleted first, keyed by the old member id and old profile id, and the
			// new row is inserted on the same connection; a failure in either step rolls that
			// connection back.
			removeEntitlementProfile(entitlementGroupMember, con);

			result = setEntitlementProfile( profile, con );
		}
		catch( EntitlementException e )
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch( Exception e )
		{
			DBUtil.rollback( con );
			logger.debug( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
		// The count covers only the inserted row, not the deleted one.
		logger.debug( method + result + " profiles updated." );
		return result;
	}

	/**
	 * Deletes one member's row for one profile group on the caller's connection; it neither
	 * commits nor rolls back.
	 */
	private int removeEntitlementProfile( EntitlementGroupMember member, Connection con ) throws EntitlementException
	{

		String method = "EntitlementProfileAdapter.removeEntitlementProfile: ";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}

		PreparedStatement stmt = null;
		int result = 0;
		try
		{
			stmt = con.prepareStatement( "DELETE FROM ent_user_profiles WHERE member_id =? AND profile_ent_group_id =?" );
			Object[] args =	{	member.getId(),	member.getEntitlementGroupId()	};



			setArgs( stmt, args );

			result = DBUtil.executeUpdate( stmt, "DELETE FROM ent_user_profiles WHERE member_id =? AND profile_ent_group_id =?" );
		}
		catch( SQLException e )
		{
			SQLException e1 = e;
			if( logger.isDebugEnabled() )
			{
				while( e1 != null )
				{
					logger.debug( method, e1 );
					e1 = e1.getNextException();
				}
			}
			logger.error( method, e1 );
			throw new EntitlementException( e1, method, 2 );
		}
		catch( Exception e )
		{
			logger.error( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.closeStatement( stmt );
		}
		logger.debug( method + result + " profiles deleted." );
		return result;
	}

	/**
	 * Remove an entitlement profile from the database.
	 * @return Number of records removed.
	 */
	public int removeEntitlementProfile( EntitlementGroupMember member)
	throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.removeEntitlementProfile: ";
		if( !initialized )
		{
			throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1 );
		}

		Connection con = null;
		int result = 0;

		try
		{
			con = DBUtil.getConnection( poolId, false, 2 );
			result = removeEntitlementProfile(member, con);
		}
		catch( EntitlementException e )
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch( Exception e )
		{
			logger.debug( method, e );
			DBUtil.rollback( con );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
		logger.debug( method + result + " profiles deleted." );
		return result;
	}

	/**
	 * Removing all the entitlement profiles for the entitlement group member
	 * @param member entitlement group member
	 * @return  number of entitlement profiles removed
	 */
	public int removeAllEntitlementProfilesOfMember(EntitlementGroupMember member) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.removeAllEntitlementProfilesOfMember: ";
		Connection con = null;
		try
		{
			// Getting the connection is kept apart from the work so a pool failure is reported
			// with code 2 and no rollback is tried on a null connection.
			con = DBUtil.getConnection( poolId, false, 2 );
		}
		catch (Exception e)
		{
			logger.debug( method, e );
			throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
		}

		try
		{
			// Passes commit=false so this wrapper is the one place that commits or rolls back.
			int rows = removeAllEntitlementProfilesOfMember(member,con,false);
			DBUtil.commit( con );
			return rows;
		}
		catch(EntitlementException e)
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch(Exception e)
		{
			DBUtil.rollback( con );
			// Any failure that is not an EntitlementException, including one from the commit
			// itself, is reported with code 2.
			throw  new EntitlementException( method + "Error in committing transaction.", 2 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
	}

	/**
	 * Removing all the entitlement profiles for the entitlement group member
	 * @param member entitlement group member
	 * @param con Connection object to database.
	 * @param commit if DB transaction needs to be committed.
	 * @return  number of entitlement profiles removed
	 */
	public int removeAllEntitlementProfilesOfMember(EntitlementGroupMember member, Connection con, boolean commit)  throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.removeAllEntitlementProfilesOfMember: ";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1 );
		}

		if( member == null )
			throw new EntitlementException( method + "Member is null.", 42 );

		PreparedStatement stmt = null;
		int result = 0;

		try
		{
			// The member id is bound twice: once to pick the rows to delete and once for the
			// subquery that lists this member's profile group ids, so only rows whose profile sub
			// type is not '8' are removed.
			stmt = con.prepareStatement( "DELETE FROM ent_user_profiles WHERE member_id =? and profile_ent_group_id in "
					+ "( SELECT  epf.profile_ent_group_id"
					+ " FROM ent_profile_info epf, ent_user_profiles eup"
					+ " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=? )" );
			// Profiles of sub type '8' are kept
			Object[] args =	{	member.getId(),	member.getId() };
			setArgs( stmt, args );
			result = DBUtil.executeUpdate( stmt, "DELETE FROM ent_user_profiles WHERE member_id =? and profile_ent_group_id in "
					+ "( SELECT  epf.profile_ent_group_id"
					+ " FROM ent_profile_info epf, ent_user_profiles eup"
					+ " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=? )" );

			// With commit false the caller owns the transaction: nothing is committed or rolled
			// back here, even on failure.
			if (commit)
				DBUtil.commit( con );
		}
		catch( SQLException e )
		{
			SQLException e1 = e;
			if( logger.isDebugEnabled() )
			{
				while( e1 != null )
				{
					logger.debug( method, e1 );
					e1 = e1.getNextException();
				}
			}
			// Rollback happens only when this method owns the commit, so a caller's wider
			// transaction is left for the caller to undo.
			if (commit)
				DBUtil.rollback( con );
			throw new EntitlementException( e1, method, 2 );
		}
		catch( Exception e )
		{
			logger.debug( method, e );
			if (commit)
				DBUtil.rollback( con );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.closeStatement( stmt );
		}
		logger.debug( method + result + " profiles deleted." );
		return result;
	}

	/**
	   * Remove members for an entitlement profile from the database.
	   * @param profileId ID of the entitlement profile whose members are to be removed.
	   * @return Number of records removed.
	   */

	public int removeMembersForProfile( String profileId ) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.removeMembersForProfile: ";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}
		if( profileId == null )
			throw new EntitlementException( method + "Null profile id.", 42 );

		Connection con = null;
		PreparedStatement stmt = null;
		int result = 0;

		try
		{
			con = DBUtil.getConnection( poolId, true, 2 );
			stmt = con.prepareStatement( "DELETE FROM ent_user_profiles WHERE profile_ent_group_id =?" );
			// A non-numeric profile id fails in parseInt and is reported through the generic
			// handler with code 42.
			Object[] args =	{	Integer.parseInt( profileId )	};
			setArgs( stmt, args );
			result = DBUtil.executeUpdate( stmt, "DELETE FROM ent_user_profiles WHERE profile_ent_group_id =?" );

		}
		catch( SQLException e )
		{
			SQLException e1 = e;
			if( logger.isDebugEnabled() )
			{
				while( e1 != null )
				{
					logger.debug( method, e1 );
					e1 = e1.getNextException();
				}
			}
			throw new EntitlementException( e1, method, 2 );
		}
		catch( Exception e )
		{
			logger.debug( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.closeAll( poolId, con, stmt, null );

			DBUtil.returnConnection( poolId, con );
		}
		logger.debug( method + result + " records deleted." );
		return result;
	}

	/**
	 *This API is deprecated. Use setEntitlementProfile( EntitlementProfile profile) for profile support.
	 */
	@Deprecated
	public void setEntitlementProfile(
			EntitlementProfile profile, ArrayList<String> channels) 
	throws EntitlementException {
		// The channel list is not used; the profile is stored exactly as by the single-argument
		// overload.
		setEntitlementProfile(profile);
	}

	/**
	 * Set entitlement profile information.
	 * @param profile Entitlement profile information.
	 *
	 */
	public void setEntitlementProfile(EntitlementProfile profile)    throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.setEntitlementProfile: ";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}
		if( profile == null )
			throw new EntitlementException( method + "Null profile.", 42 );

		if( profile.getProfileId() == null )
		{
			throw new EntitlementException( method + "Invalid prfoile information passed.",
					44 );
		}

		Connection con = null;

		try
		{
			con = DBUtil.getConnection( poolId, true, 2 );
			setEntitlementProfile( profile, con );
		}
		catch( EntitlementException e )
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch( Exception e )
		{
			DBUtil.rollback( con );
			logger.debug( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
	}

	/**
	 * Inserts one member-to-profile row on the caller's connection and returns the insert count;
	 * this method never commits or rolls back itself.
	 */
	private int setEntitlementProfile(EntitlementProfile profile, Connection con) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.setEntitlementProfile: ";
		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}
		if( profile == null )
			throw new EntitlementException( method + "Null profile.", 42 );

		if( profile.getProfileId() == null )
		{
			throw new EntitlementException( method + "Invalid prfoile information passed.",
					44 );
		}


		PreparedStatement stmt = null;
		int result = 0;

		try
		{
			stmt = con.prepareStatement( "INSERT INTO ent_user_profiles ( member_id,profile_ent_group_id,create_date,modified_date,activation_date,status ) VALUES (?,?,?,?,?,?)" );
			Timestamp today = DBUtil.getCurrentTimestamp();

			// Values follow the column order of the insert; the three dates share one timestamp
			// and every new row gets status 1.
			Object[] args =	{	profile.getMemberId(), Integer.parseInt( profile.getProfileId() ),	today, today,
					today, 1 };

			setArgs( stmt, args );

			// A profile id that is not numeric fails in parseInt above and surfaces as code 42,
			// not as an SQL error code 2.
			result = DBUtil.executeUpdate( stmt, "INSERT INTO ent_user_profiles ( member_id,profile_ent_group_id,create_date,modified_date,activation_date,status ) VALUES (?,?,?,?,?,?)" );

		}
		catch( SQLException e )
		{
			SQLException e1 = e;
			logger.error( method, e1 );
			if( logger.isDebugEnabled() )
			{
				while( e1 != null )
				{
					logger.debug( method, e1 );
					e1 = e1.getNextException();
				}
			}
			throw new EntitlementException( e1, method, 2 );
		}
		catch( Exception e )
		{
			logger.error( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.closeStatement( stmt );
		}
		return result;

	}

	/**
	 * Delete channel specific information for this operation.
	 * @param entChannelOps The channel operation
	 */
	public void deleteChannelInfoForTrn( EntChannelOps entChannelOps ) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.deleteChannelInfoForTrn: ";

		Connection con = null;
		try
		{
			// A pool failure here is reported with code 2 before any rollback is possible.
			con = DBUtil.getConnection( poolId, false, 2 );
		}
		catch (Exception e)
		{
			throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
		}
		
		try{
			// Runs with commit=false so the delete and the commit below form one unit on this
			// connection.
			deleteChannelInfoForTrn( entChannelOps, con, false );
			DBUtil.commit( con );
		}
		catch(EntitlementException e)
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch (Exception e)
		{
			DBUtil.rollback( con );
			throw  new EntitlementException( "Error in committing transaction.", 2 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
	}
	/**
	 * Delete channel specific information for this operation.
	 * @param entChannelOps The channel operation
	 * @param con Connection object to database.
	 * @param commit if DB transaction needs to be committed.
	 */
	public void deleteChannelInfoForTrn( EntChannelOps entChannelOps, Connection con, boolean commit) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";

		if( !initialized )
		{
			throw new EntitlementException( "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
					1 );
		}
		if( entChannelOps.getTrnId() == null )
		{
			throw new EntitlementException( method + "Transaction ID null.",
					42 );
		}
		// Both the transaction id and the op type are required; they are the mandatory keys of the
		// delete.
		if( entChannelOps.getOpType() == null )
		{
			throw new EntitlementException( method + "Operation type null.",
					42 );
		}

		PreparedStatement stmt = null;
		try
		{
			String trnId = entChannelOps.getTrnId();
			String memberId = entChannelOps.getMemberId();
			String opType = entChannelOps.getOpType();
			// create a query
			String sql = "DELETE FROM ent_channel_ops WHERE trn_id=? AND op_type=?";

			// The member id is optional; when present it narrows the delete to that member's row
			// for the transaction.
			if( memberId != null ) {
				sql += " AND member_id=?";
			}

			stmt = con.prepareStatement( sql );


			Object[] args = null;

			// populate array with parameters
			if( memberId != null )
			{
				// The argument count must match the placeholders: trn id, op type, then member id
				// only when it was appended to the SQL.
				args = new Object[3];
				args[2] = memberId;
			}
			else
			{
				args = new Object[2];
			}
			args[0] = trnId;
			args[1] = opType;

			setArgs( stmt, args );

			// Execute the query
			DBUtil.executeUpdate( stmt, sql );
			if(commit){
				DBUtil.commit( con );
			}
			// The cached entry for this transaction is dropped only after the delete, and the
			// commit when asked for, have succeeded, so a failed delete leaves the cache as it
			// was.
			if (_entChannelOpsCacheOn)
				entChannelOpsCache.remove(trnId);
		}
		catch( SQLException e )
		{
			SQLException e1 = e;
			if(commit){
				DBUtil.rollback( con );
			}
			if( logger.isDebugEnabled() )
			{
				while( e1 != null )
				{
					logger.debug( method, e1 );
					e1 = e1.getNextException();
				}
			}
			throw new EntitlementException( e1, method, 2 );
		}
		catch( Exception e )
		{
			if(commit){
				DBUtil.rollback( con );
			}
			logger.debug( method, e );
			throw new EntitlementException( e, method, 42 );
		}
		finally
		{
			DBUtil.closeStatement( stmt );
		}
	}
	/**
	 * Delete channel specific information for these operations.
	 * @param entChannelOpsList list of the channel operations
	 */
	public void deleteChannelInfoForTrns( List<EntChannelOps> entChannelOpsList ) throws EntitlementException
	{
		String method = "EntitlementProfileAdapter.deleteChannelInfoForTrns: ";
		Connection con = null;
		try
		{
			con = DBUtil.getConnection( poolId, false, 2 );
		}
		catch (Exception e)
		{
			throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
		}
		
		try{
			// The whole list is deleted with commit=false and committed once here, so a failure on
			// any entry rolls back all of them.
			deleteChannelInfoForTrns( entChannelOpsList, con, false );
			DBUtil.commit( con );
		}
		catch(EntitlementException e)
		{
			DBUtil.rollback( con );
			throw e;
		}
		catch (Exception e)
		{
			DBUtil.rollback( con );
			throw  new EntitlementException( "Error in committing transaction.", 2 );
		}
		finally
		{
			DBUtil.returnConnection( poolId, con );
		}
	}
}
