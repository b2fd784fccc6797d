package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call takes a connection from the pool named by poolId and gives it back in finally. Every
 * public method first fails with code 1 while initialized is false.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter {

    private String poolId = null;
    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * This method is used to try to delete an entitlement profile from the database.
     *
     * @param ep
     *            the entitlement profile to delete.
     * @return True if a profile was deleted. False if there is no record of the profile.
     * @throws EntitlementException
     *             an internal/fatal error occurred.
     */
    @Override
    public boolean deleteEntitlementProfile(EntitlementProfile ep) throws EntitlementException {

        String method = "EntitlementProfileAdapter.deleteEntitlementProfile: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (ep == null) {
            throw new EntitlementException(method + "Null profile.", 42);
        }
        else if (ep.getProfileId() == null) {
            throw new EntitlementException(method + "Invalid profile information passed.",
                    42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        boolean deleted = false;
        try {
            con = DBUtil.getConnection(poolId,true,2);
            String sql = "DELETE FROM ent_profile_info WHERE profile_ent_group_id=?";
            stmt = DBUtil.prepareStatement(con, sql);
            // profileId must hold a number. Otherwise NumberFormatException is raised and reported
            // as code 42.
            stmt.setInt(1, Integer.parseInt(ep.getProfileId()));
            // The result is true when at least one row was removed. No matching row gives false,
            // not an error.
            if (DBUtil.executeUpdate(stmt, sql) > 0) {
                deleted = true;
            }
            else {
                deleted = false;
            }
        } // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                // A SQLException can carry a chain of further exceptions. Each one is logged, but
                // only when debug is on.
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            // Database failures map to code 2, other failures to code 42, and calls made before
            // initialization to code 1.
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }
        return deleted;
    }

    /**
     * Deletes Entitlement Profile group info for a group.
     *
     * @param profileGroupId
     * @return Returns true or false depending on whether one or zero records could be found to delete.
     * @throws EntitlementException
     *             an internal/fatal error occurred.
     *
     */
    @Override
    public boolean deleteProfileFeatureAssociation(int profileGroupId) throws EntitlementException {
        String method = "EntitlementProfileAdapter.deleteEntProfileGroup: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        // Zero and negative group ids are rejected with code 42 before any connection is taken.
        if (profileGroupId <= 0) {
            throw new EntitlementException(method + "Invalid profileGroupId information passed.",
                    42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(poolId,true,2);
            String sql = "DELETE FROM entitlement_feature WHERE ent_group_id=?";
            stmt = DBUtil.prepareStatement(con, sql);
            stmt.setInt(1, profileGroupId);
            // The finally block still runs after this return, so the statement and connection are
            // released on every path.
            return DBUtil.executeUpdate(stmt, sql) > 0;
        }
        // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }
    }

    /**
     * Deletes the given features' links to the profile group, after checking that every distinct
     * feature id exists with status '1'.
     */
    @Override
    public void deleteProfileFeatures(int profileGroupId, Features features) throws EntitlementException {
        String method = "EntitlementProfileAdapterImpl.deleteProfileFeatures: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            con = DBUtil.getConnection(poolId,false,2);
            // A set removes repeated feature ids, so the count check below compares against
            // distinct ids only. For example, features with ids 5, 5 and 7 give {5, 7}, and the
            // query must count exactly 2 active rows.
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < features.size(); i++) {
                Feature feature = (Feature) features.get(i);
                ids.add(feature.getFeatureId());
            }
            // The ids are written straight into both IN lists as text, e.g. "5,7". Set order is
            // not fixed, which does not matter inside IN.
            String featureIds = StringUtils.join(ids, ",");
            String featureSql = String.format("select count(*) from feature where feature_id in (%s) and status = '1'",
                    featureIds);
            stmt = con.prepareStatement(featureSql);
            rs = DBUtil.executeQuery(stmt, featureSql);

            // every feature must exist and be active
            if (rs.next() && rs.getInt(1) != ids.size()) {
                rs.close();
                DBUtil.returnConnection(poolId, con);
                // No association is deleted when any feature is missing or inactive. The whole
                // call fails with code 100901.
                throw new EntitlementException(method, 100901);
            }
            // The count statement is closed before stmt is reassigned, because finally only closes
            // the last statement held in stmt.
            stmt.close();
            rs.close();
            String deleteQuery = String.format("delete from entitlement_feature where ent_group_id = ? and feature_id in (%s)",
                    featureIds);
            stmt = con.prepareStatement(deleteQuery);
            stmt.setInt(1, profileGroupId);
            DBUtil.executeUpdate(stmt, deleteQuery);
            // This method passes false to getConnection and commits here itself, unlike the other
            // methods, which pass true.
            DBUtil.commit(con);
        }
        // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            // An EntitlementException is rethrown as it is, so code 100901 reaches the caller
            // instead of being wrapped as code 42.
            if (e instanceof EntitlementException)
                throw (EntitlementException) e;
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(poolId, con);
        }
    }

    /**
     * Gets the entitlement profile specified by the profile ID.
     *
     * @param profileId
     *            the Id of the entitlement profile to be obtained.
     * @return the entitlement profile associated with the specified profile ID.
     * @throws EntitlementException
     *             The profile cannot be found.
     * @throws EntitlementException
     *             an internal/fatal error occured.
     */
    @Override
    public EntitlementProfile getEntitlementProfile(String profileId) throws EntitlementException {

        EntitlementProfile profile;

        String method = "EntitlementProfileAdapter.getEntitlementProfile: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (profileId == null) {
            throw new EntitlementException(method + "Null profile Id.", 42);
        }

        // A null result from the lookup becomes error code 39, so callers never receive null.
        profile = checkGetEntitlementProfile(profileId);
        if (profile == null) {
            throw new EntitlementException(method, 39,
                    "Entitlement profile not found.");
        }

        return profile;
    }

    /**
     * This method gets the personal entitlement profile of a given member. A member is only allowed one personal
     * profile.
     *
     * @param memberId
     *            the id of the member whose personal profile you wish to obtain.
     * @param extra
     *            additional request data; not used here.
     * @return The personal profile of the given member.
     * @throws EntitlementException
     *             a profile for that member could not be found.
     * @throws EntitlementException
     *             an internal/fatal error occurred.
     */
    @Override
    public EntitlementProfile getPersonalProfileOfMember(String memberId,
                                                         Map<String, Object> extra) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getPersonalProfileOfMember: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (memberId == null) {
            throw new EntitlementException(method + "Null member Id.", 5);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        boolean tookConn = false;
        EntitlementProfile entitlementProfile = null;
        try {
            // con is always null at this point, so this method always takes the connection itself
            // and always returns it in finally.
            if (con == null) {
                con = DBUtil.getConnection(poolId,true,2);
                tookConn = true;
            }
            String sql = "SELECT eup.profile_ent_group_id, eup.status FROM ent_user_profiles eup , ent_profile_info efi where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type = '8'";
            Object[] args = {memberId};
            stmt = con.prepareStatement(sql);
            setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, sql);
            // Only the first matching row is used. With no ORDER BY, which row comes first among
            // several is not fixed.
            if (rs.next()) {
                entitlementProfile = new EntitlementProfile();
                String profEntGroupId = rs.getString("profile_ent_group_id");
                entitlementProfile.setProfileId(profEntGroupId);
                String status = Integer.toString(rs.getInt("status"));
                entitlementProfile.setStatus(status);
                // 8 is the personal profile sub type
                entitlementProfile.setProfileSubTypeValue(8);
                entitlementProfile.setMemberId(memberId);
            }
        } // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(stmt, rs);
            if (tookConn) {
                DBUtil.returnConnection(poolId, con);
            }
        }
        // The not-found error is raised after finally, so the statement and connection are
        // released before code 39 is thrown.
        if (entitlementProfile == null) {
            throw new EntitlementException(method, 39,
                    "Personal Entitlement profile not found.");
        }
        return entitlementProfile;
    }

    /**
     * Returns the child profiles listed by a cross-channel profile, in list order, each with its
     * parent id set.
     */
    @Override
    public List<EntitlementProfile> getCrossEntitlementProfileChild(EntitlementProfile crossEntitlementprofile) throws EntitlementException {
        String method = "EntitlementProfileAdapter.modifyEntitlementProfile: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (crossEntitlementprofile == null) {
            throw new EntitlementException(method + "Null profile.", 42);
        }
        // Only cross-channel profiles have children to look up. Anything else fails with code 44.
        if (!crossEntitlementprofile.isCrossChannel()) {
            throw new EntitlementException(
                    method + "Invalid profile information passed.", 44);
        }

        List<EntitlementProfile> childEntProfileList = new ArrayList<EntitlementProfile>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getConnection(poolId,true,2);
            // This is always true here, because non-cross-channel profiles were rejected above.
            if (crossEntitlementprofile.isCrossChannel()) {
                List<String> childEntProfileIds = crossEntitlementprofile.getXchildprofiles();

                if (childEntProfileIds != null && !childEntProfileIds.isEmpty()) {
                    for (String childEntProfileId : childEntProfileIds) {
                        // Null child ids are skipped. Ids with no matching row add nothing, so the
                        // result can be shorter than the id list.
                        if (childEntProfileId != null) {
                            stmt = DBUtil
                                    .prepareStatement(
                                            con,
                                            "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
                            // A child id that is not a number throws NumberFormatException, which
                            // reaches the caller as code 42.
                            stmt.setInt(1, Integer.parseInt(childEntProfileId));
                            rs = DBUtil
                                    .executeQuery(
                                            stmt,
                                            "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");

                            if (rs.next()) {
                                EntitlementProfile prof = new EntitlementProfile();
                                int profEntGroupId = rs.getInt("profile_ent_group_id");
                                prof.setProfileId(Integer.toString(profEntGroupId));
                                prof.setProfileIdValue(profEntGroupId);
                                // Only "C" marks a cross-channel profile. Any other value,
                                // including null, is treated as per-channel.
                                if ("C".equals(rs.getString("profile_type"))) {
                                    prof.setCrossChannel(true);
                                }
                                else {
                                    prof.setPerChannel(true);
                                }
                                prof.setProfileSubType(rs.getString("profile_sub_type"));
                                // profile_scope is read as text and parsed. A null or non-numeric
                                // value fails the whole call with code 42.
                                prof.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
                                prof.setDescription(rs.getString("description"));
                                prof.setProfileCategory(rs.getInt("profile_category"));
                                prof.setStatus(Integer.toString(rs.getInt("status")));
                                prof.setCanSubscribe(rs.getBoolean("can_subscribe"));
                                // Each child records the cross-channel profile it was reached
                                // from. Cloned-profile fields are not copied here.
                                prof.setParentProfileId(crossEntitlementprofile.getProfileId());
                                childEntProfileList.add(prof);
                            }
                        }
                    }
                }
            }
        }
        // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }
        return childEntProfileList;
    }

    /**
     * Gets the entitlement profiles with the given profile group ids. Only profiles with status 0 or 1 are returned.
     *
     * @param profileEntGroupIDs
     *            the profile group ids to look up.
     * @return the matching entitlement profiles.
     * @throws EntitlementException
     *             an internal/fatal error occurred.
     */
    @Override
    public EntitlementProfiles getEntitlementProfilesByIDs(List<Integer> profileEntGroupIDs) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getEntitlementProfileChilds: ";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        if (profileEntGroupIDs == null) {
            throw new EntitlementException(method + "Null profile.", 42);
        }

        EntitlementProfiles entProfileList = new EntitlementProfiles();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getConnection(poolId,true,2);
            String sql = "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id IN (";
            // The null case was rejected above. An empty list runs no query and returns an empty
            // collection. The unfinished "IN (" text is then never executed.
            if (profileEntGroupIDs != null && !profileEntGroupIDs.isEmpty()) {
                Object[] args = new Object[profileEntGroupIDs.size()];
                StringBuffer ids = new StringBuffer();
                // one placeholder per id, the last one closes the IN list
                for (int i = 0; i < profileEntGroupIDs.size(); i++) {
                    if (i == profileEntGroupIDs.size() - 1) {
                        ids.append(" ?  )");
                    }
                    else {
                        ids.append(" ? ,");
                    }
                    args[i] = profileEntGroupIDs.get(i);
                }
                sql = sql + ids.toString();
                stmt = con.prepareStatement(sql);
                setArgs(stmt, args);
                rs = DBUtil.executeQuery(stmt, sql);
                while (rs.next()) {
                    EntitlementProfile prof = new EntitlementProfile();
                    int profileEntGroupId = rs.getInt("profile_ent_group_id");
                    prof.setProfileId(Integer.toString(profileEntGroupId));
                    prof.setProfileIdValue(profileEntGroupId);
                    if ("C".equals(rs.getString("profile_type"))) {
                        prof.setCrossChannel(true);
                    }
                    else {
                        prof.setPerChannel(true);
                    }
                    prof.setProfileSubType(rs.getString("profile_sub_type"));
                    prof.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
                    prof.setDescription(rs.getString("description"));
                    prof.setProfileCategory(rs.getInt("profile_category"));
                    prof.setStatus(Integer.toString(rs.getInt("status")));
                    prof.setCanSubscribe(rs.getBoolean("can_subscribe"));
                    prof.setClonedProfileId(rs.getString("cloned_profile_ent_group_id"));
                    String clonedProfileTrackingId = rs.getString("cloned_profile_tracking_id");
                    Timestamp clonedProfileCreateTime = rs.getTimestamp("cloned_profile_create_date");
                    prof.setClonedProfileStatus(rs.getInt("cloned_profile_status"));
                    prof.setClonedProfileTrackingId(clonedProfileTrackingId);
                    if (clonedProfileCreateTime != null) {
                        prof.setClonedProfileCreateTime(clonedProfileCreateTime.getTime());
                    }
                    prof.setClonedProfileCreatedBy(rs.getString("cloned_profile_created_by"));
                    prof.setClonedProfileSubmittedBy(rs.getString("cloned_profile_submitted_by"));
                    prof.setClonedProfileRejectReason(rs.getString("cloned_profile_reject_reason"));
                    prof.setClonedProfileApprovedBy(rs.getString("cloned_profile_approved_by"));
                    // Rows are filtered only after being read. Any status other than 0 or 1 is
                    // skipped. Status was rebuilt from an int, so parseInt here cannot fail.
                    if (0 != Integer.parseInt(prof.getStatus()) && 1 != Integer.parseInt(prof.getStatus())) {
                        continue;
                    }
                    entProfileList.add(prof);
                }
            }
        }
        // any database problems?
        catch (SQLException se) {
            if (logger.isDebugEnabled()) {
                for (SQLException e = se; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(se, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, null);
            DBUtil.returnConnection(poolId, con);
        }
        return entProfileList;
    }

}
