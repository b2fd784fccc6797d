package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC adapter over ent_user_profiles and ent_profile_info. Every method except
 * getProfileUsersByGroupId refuses to run until initialized is true and throws code 1 otherwise.
 * SQL failures are rethrown as code 2 and any other failure as code 42.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter
{
    private String poolId = null;
    private boolean initialized = false;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Get an entitlement group which this profile belongs to.
     *
     * @param member    - The member in the group hierarchy containing the profile as a member of an entitlement group
     * @param channelId - The channel scope of this profile
     */
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member, String channelId,
                                                                Connection con) throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getEntitlementProfileAsMember: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (member.getId() == null)
        {
            throw new EntitlementException(method + "Member ID is null.",
                                           5);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean tookConn = false;
        try
        {
            // A connection passed in by the caller is borrowed, not owned. Only a connection taken
            // from the pool here is returned in finally, so the caller must still close or return
            // its own.
            if (con == null)
            {
                con = DBUtil.getConnection(poolId, true,
                                           2);
                tookConn = true;
            }

            // retrieve the entitlement group
            //
            String sql = "SELECT eup.profile_ent_group_id, eup.status" +
                    " FROM ent_user_profiles eup , ent_profile_info efi" +
                    " where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=?" +
                    " and efi.profile_sub_type != '8'";
            Object[] args = new Object[]{member.getId()};

            // A group id above zero narrows the lookup to that one profile group. Zero or a
            // negative id matches any profile group of the member.
            if (member.getEntitlementGroupId() > 0)
            {
                sql = sql + " AND eup.profile_ent_group_id = ?";
                args = new Object[]{member.getId(), member.getEntitlementGroupId()};
            }

            stmt = con.prepareStatement(sql);
            setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, sql);

            String profEntGroupId = null;
            // Only the first row is read. The query has no ORDER BY, so if a member has several
            // matching profiles, which one wins is up to the database.
            if (rs.next())
            {
                profEntGroupId = rs.getString("profile_ent_group_id");
            }
            else
            {
                // With no matching profile the member comes back untouched. The using-profile
                // flag, the profile id and "PFST" keep whatever they held before.
                return member;
            }

            // The member passed in is changed in place, and that same object is returned.
            member.setUsingEntProfile(true);

            int status = rs.getInt("status");
            // The status is kept as a decimal string under "PFST", e.g. 1 becomes "1".
            // getEntitlementProfile(member, con) reads this key back.
            member.set("PFST", Integer.toString(status));

            member.setEntitltmentProfileId(profEntGroupId);
            // The group id column is read as text and parsed. For example "1042" gives 1042, while
            // a non-numeric value throws NumberFormatException and surfaces as code 42.
            member.setEntitlementGroupId(Integer.parseInt(profEntGroupId));

        }
        catch (SQLException e)
        {
            // A SQLException can carry a chain of further exceptions. Each link is logged only
            // when debug is on, and the first one is what gets wrapped.
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(stmt, rs);
            if (tookConn)
            {
                DBUtil.returnConnection(poolId, con);
            }
        }

        return member;
    }

    @Override
    public EntitlementProfile getEntitlementProfile(EntitlementGroupMember member)
            throws EntitlementException
    {
        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        try
        {
            EntitlementGroupMember mProfile = getEntitlementProfileAsMember(member);

            // Returns null when the resolved member carries no profile id, so callers must check
            // before using the result.
            if (mProfile.getEntProfileId() == null)
            {
                return null;
            }

            EntitlementProfile profile = new EntitlementProfile();
            profile.setMemberId(member.getId());
            profile.setProfileId(mProfile.getEntProfileId());
            profile.setChannelId(member.getChannelId());
            profile.setProfileIdValue(mProfile.getEntitlementGroupId());

            return profile;
        }
        catch (EntitlementException e)
        {
            throw e;
        }
    }

    @Override
    public EntitlementProfile getEntitlementProfile(EntitlementGroupMember member, Connection con)
            throws EntitlementException
    {
        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        try
        {
            EntitlementGroupMember mProfile = getEntitlementProfileAsMember(member, con);

            EntitlementProfile profile = new EntitlementProfile();

            profile.setMemberId(member.getId());
            profile.setProfileId(mProfile.getEntProfileId());
            profile.setChannelId(member.getChannelId());
            profile.setProfileIdValue(mProfile.getEntitlementGroupId());

            // The parent profile id is copied only when the member has one. Otherwise the profile
            // keeps its default.
            if (member.getCCProfileId() != null)
            {
                profile.setParentProfileId(member.getCCProfileId());
            }

            String stat = (String) mProfile.get("PFST");

            // The profile is active only when "PFST" equals "Y", ignoring case. A missing value or
            // any other text marks it inactive.
            if (stat != null && "Y".equalsIgnoreCase(stat))
            {
                profile.setActive(true);
            }
            else
            {
                profile.setActive(false);
            }

            return profile;
        }
        catch (EntitlementException e)
        {
            throw e;
        }
    }

    /**
     * Change the active status of the profile
     *
     * @param entGroupId - The entitlement group id of the profile
     * @param activate   - Activate the profile? false = deactivate
     * @throws EntitlementException
     */
    @Override
    public int setActiveStatus(int entGroupId, ArrayList<String> channelIds,
                               boolean activate, Connection con) throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.deactivate";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        PreparedStatement stmt = null;

        boolean tookConn = false;
        try
        {
            if (con == null)
            {
                con = DBUtil.getConnection(poolId, false,
                                           2);
                tookConn = true;
            }

            // Updates every member row that uses this profile group, not just one member. The
            // return value is the number of rows changed, 0 when the group has none.
            String sql = "UPDATE ent_user_profiles SET status=? WHERE profile_ent_group_id =?";

            stmt = con.prepareStatement(sql);
            // 1 = active, 2 = inactive
            stmt.setInt(1, activate ? 1 : 2);
            stmt.setInt(2, entGroupId);
            int rows = DBUtil.executeUpdate(stmt, sql);

            // Commit and rollback happen only on a connection taken here. On a caller's connection
            // the transaction is left for the caller to finish.
            if (tookConn)
            {
                DBUtil.commit(con);
            }

            return rows;
        }
        catch (SQLException e)
        {
            // Rolls back before finally hands the connection back to the pool, so no half-done
            // update goes back with it.
            if (tookConn)
            {
                DBUtil.rollback(con);
            }

            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            if (tookConn)
            {
                DBUtil.rollback(con);
            }

            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeStatement(stmt);
            if (tookConn)
            {
                DBUtil.returnConnection(poolId, con);
            }
        }
    }

    /**
     * Get all entitlement profiles of a member.
     *
     * @param member    - The member whose entitlement profiles are returned
     */
    @Override
    public EntitlementProfiles getAllEntitlementProfiles(EntitlementGroupMember member)
            throws EntitlementException
    {
        String memberId = member.getId();

        return getAllEntitlementProfiles(memberId);
    }

    @Override
    public EntitlementProfiles getAllEntitlementProfiles(String memberId)
            throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getAllEntitlementProfiles: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        EntitlementProfiles profiles = new EntitlementProfiles(5);

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);

            // retrieve the entitlement group
            //
            String sql;
            sql = "SELECT  epf.profile_ent_group_id,epf.profile_type,epf.profile_sub_type,epf.profile_scope,epf.description," +
                    "epf.profile_category,epf.status, epf.can_subscribe" +
                    " FROM ent_profile_info epf, ent_user_profiles eup" +
                    " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=?";

            stmt = con.prepareStatement(sql);
            Object[] args = new Object[]{memberId};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, sql);
            EntitlementProfile profile = null;

            while (rs.next())
            {
                profile = new EntitlementProfile();
                int profileId = rs.getInt("profile_ent_group_id");

                profile.setMemberId(memberId);
                profile.setProfileId(Integer.toString(profileId));

                profile.setProfileIdValue(profileId);

                // "C" marks a cross-channel profile. Any other value, including NULL, is treated
                // as per-channel.
                if ("C".equals(rs.getString("profile_type")))
                {
                    profile.setCrossChannel(true);
                }
                else
                {
                    profile.setPerChannel(true);
                }

                profile.setProfileSubType(rs.getString("profile_sub_type"));
                // profile_scope is parsed from text. A NULL or non-numeric value throws, and the
                // whole call then fails with code 42 instead of skipping the row.
                profile.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
                profile.setDescription(rs.getString("description"));
                profile.setProfileCategory(rs.getInt("profile_category"));
                // getInt returns 0 for SQL NULL, so a NULL status reads as inactive. Any non-zero
                // status reads as active.
                int status = rs.getInt("status");
                profile.setStatus(Integer.toString(rs.getInt("status")));
                if (status == 0)
                {
                    profile.setActive(false);
                }
                else
                {
                    profile.setActive(true);
                }
                // getBoolean returns false for SQL NULL, so a missing can_subscribe means the
                // profile cannot be subscribed to.
                profile.setCanSubscribe(rs.getBoolean("can_subscribe"));
                profiles.add(profile);
            }
        }
        catch (SQLException e)
        {
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }

        return profiles;
    }

    @Override
    public List<Integer> getAllEntitlementProfileIds(int directoryId)
            throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getAllEntitlementProfileIds: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Gives an empty list, never null, when the member has no matching profiles.
        List<Integer> profileIds = new ArrayList<Integer>();

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);

            String sql;
            sql = "SELECT profile_ent_group_id" +
                    " FROM ent_user_profiles WHERE member_id=? and profile_sub_type != '8'";

            stmt = con.prepareStatement(sql);
            // The int directory id is bound as the member_id parameter.
            Object[] args = new Object[]{directoryId};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, sql);

            while (rs.next())
            {
                // A NULL group id would be added as 0, since getInt maps SQL NULL to 0.
                int groupId = rs.getInt("profile_ent_group_id");
                profileIds.add(groupId);
            }
        }
        catch (SQLException e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(poolId, con, stmt, rs);
            DBUtil.returnConnection(poolId, con);
        }

        return profileIds;
    }

    /**
     * Get the members that use an entitlement profile
     *
     * @param profileEntGroupId - The profile to get the members for
     */
    @Override
    public EntitlementGroupMembers getMembersForEntitlementProfile(String profileEntGroupId)
            throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getMembersForProfile: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Gives an empty collection when no member uses the profile.
        EntitlementGroupMembers members = new EntitlementGroupMembers();

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);
            stmt = con.prepareStatement("SELECT member_id, status"
                                                + " FROM ent_user_profiles WHERE"
                                                + " profile_ent_group_id=?");
            // The profile id must be a decimal integer string. Null or non-numeric input throws
            // NumberFormatException, reported as code 42.
            Object[] args = new Object[]{Integer.parseInt(profileEntGroupId)};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "SELECT member_id, status"
                    + " FROM ent_user_profiles WHERE"
                    + " profile_ent_group_id=?");
            EntitlementGroupMember member = null;

            while (rs.next())
            {
                member = new EntitlementGroupMember();
                member.setId(rs.getString("member_id"));
                member.setEntitlementGroupId(Integer.parseInt(profileEntGroupId));
                // Every member built here is typed "USER" with sub type "1" whatever the database
                // holds. Only member_id is read from each row.
                member.setMemberType("USER");
                member.setMemberSubType("1");
                member.setUsingEntProfile(true);
                members.add(member);
            }
        }
        catch (SQLException e)
        {
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }

        return members;
    }

    @Override
    public EntitlementGroupMember getMemberByPersonalProfileId(String personalEntGroupId)
            throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getMembersForProfile: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        EntitlementGroupMember member = null;

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);
            stmt = con.prepareStatement("SELECT member_id, status FROM"
                                                + " ent_user_profiles WHERE"
                                                + " profile_ent_group_id=?");
            // The id must parse as an int; otherwise the call fails with code 42.
            Object[] args = new Object[]{Integer.parseInt(personalEntGroupId)};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "SELECT member_id, status FROM"
                    + " ent_user_profiles WHERE"
                    + " profile_ent_group_id=?");

            // stop at the first member that resolves to a profile group
            while (rs.next())
            {
                member = new EntitlementGroupMember();
                member.setId(rs.getString("member_id"));
                member.setMemberType("USER");
                member.setMemberSubType("1");
                member.setUsingEntProfile(true);
                // Passes the open connection along, so the nested lookup neither takes nor returns
                // a pooled connection. An EntitlementException from it is not a SQLException and
                // is wrapped again as code 42.
                member = getEntitlementProfileAsMember(member, con);
                if (member.getEntitlementGroupId() > 0)
                {
                    break;
                }
            }
        }
        catch (SQLException e)
        {
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }

        return member;
    }

    @Override
    public int getMemberCountForEntitlementProfile(String entProfileId)
            throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getMemberCountForEntitlementProfile: ";

        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;

        try
        {
            // Gets its connection through getUCReadConnectionIfSupported rather than
            // getConnection, unlike the other lookups here.
            con = DBUtil.getUCReadConnectionIfSupported(poolId);
            stmt = con.prepareStatement(
                    "SELECT count(member_id) FROM ent_user_profiles WHERE" +
                            " profile_ent_group_id =?");
            Object[] args = new Object[]{Integer.parseInt(entProfileId)};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "SELECT count(member_id) FROM" +
                    " ent_user_profiles WHERE profile_ent_group_id =?");

            // A count query yields exactly one row, so the loop body runs once. count stays 0 only
            // if no row comes back, and count(member_id) skips rows whose member_id is NULL.
            while (rs.next())
            {
                count = rs.getInt(1);
            }
        }
        catch (SQLException e)
        {
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }

            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }

        return count;
    }

    @Override
    public EntitlementGroupMembers getProfileUsersByGroupId(int entGroupId) throws EntitlementException
    {
        String method = "EntitlementProfileAdapter.getProfileUsersByGroupId: ";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        boolean tookConn = false;
        EntitlementGroupMembers entitlementGroupMembers = new EntitlementGroupMembers();
        EntitlementGroupMember member;
        try
        {
            // con is always null at this point, so a pooled connection is always taken and always
            // returned in finally.
            if (con == null)
            {
                con = DBUtil.getConnection(poolId, true,
                                           2);
                tookConn = true;
            }
            stmt = con.prepareStatement("SELECT member_id, status"
                                                + " FROM ent_user_profiles WHERE"
                                                + " profile_ent_group_id=?");
            Object[] args = new Object[]{entGroupId};
            setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, "SELECT member_id, status"
                    + " FROM ent_user_profiles WHERE"
                    + " profile_ent_group_id=?");

            while (rs.next())
            {
                member = new EntitlementGroupMember();
                member.setEntitlementGroupId(entGroupId);
                member.setId(rs.getString("member_id"));
                // The profile id is the group id as a decimal string, e.g. 305 gives "305",
                // matching the group id set just above.
                member.setEntitltmentProfileId(Integer.toString(entGroupId));

                member.setUsingEntProfile(true);
                member.setMemberType("USER");
                member.setMemberSubType("1");

                entitlementGroupMembers.add(member);
            }
        }
        catch (SQLException e)
        {
            if (logger.isDebugEnabled())
            {
                // log all the exceptions
                SQLException next = e;
                while (next != null)
                {
                    logger.debug(method, next);
                    next = next.getNextException();
                }
            }
            throw new EntitlementException(e, method,
                                           2);
        }
        catch (Exception e)
        {
            logger.debug(method, e);
            throw new EntitlementException(e, method,
                                           42);
        }
        finally
        {
            DBUtil.closeAll(stmt, rs);
            if (tookConn)
            {
                DBUtil.returnConnection(poolId, con);
            }
        }
        return entitlementGroupMembers;
    }

}
