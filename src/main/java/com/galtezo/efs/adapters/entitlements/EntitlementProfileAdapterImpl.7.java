package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.db.PoolException;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC adapter for entitlement profiles, their feature links and channel operations. Every public
 * method throws code 1 until initialized is true, and all connections come from the pool named by
 * poolId.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter {
    private String poolId = null;

    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public EntitlementProfile checkGetEntitlementProfile(String profileId) throws EntitlementException {
        String method = "EntitlementProfileAdapter.checkGetEntitlementProfile: ";

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        if (profileId == null) {
            throw new EntitlementException("EntitlementProfileAdapter.checkGetEntitlementProfile: Null profile Id.",
                42);
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Read-only methods pass true here, while the modifying method passes false and
            // commits itself.
            con = DBUtil.getConnection(poolId, true, 2);
            stmt =
                DBUtil
                    .prepareStatement(
                        con,
                        "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,"
                        + "status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,"
                            + "cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
            // A non-numeric profileId throws NumberFormatException, which the generic catch
            // reports with code 42.
            stmt.setInt(1, Integer.parseInt(profileId));
            rs =
                DBUtil
                    .executeQuery(
                        stmt,
                        "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,"
                        + "status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,"
                            + "cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
            // A missing profile is not an error; callers must handle null.
            if (!rs.next()) {
                // no record found, so return null
                return null;
            }
            EntitlementProfile prof = new EntitlementProfile();

            prof.setProfileId(profileId);
            prof.setProfileIdValue(rs.getInt("profile_ent_group_id"));
            // Any profile_type other than "C", including null, is treated as per-channel. Exactly
            // one of the two flags is set.
            if ("C".equals(rs.getString("profile_type"))) {
                prof.setCrossChannel(true);
            } else {
                prof.setPerChannel(true);
            }
            prof.setProfileSubType(rs.getString("profile_sub_type"));
            // The scope is stored as text and parsed. A null or non-numeric value fails the whole
            // read with code 42.
            prof.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
            prof.setDescription(rs.getString("description"));
            prof.setProfileCategory(rs.getInt("profile_category"));
            // JDBC getInt returns 0 for SQL NULL, so a null status means inactive. Any non-zero
            // value means active.
            int status = rs.getInt("status");
            prof.setStatus(Integer.toString(rs.getInt("status")));

            if (status == 0) {
                prof.setActive(false);
            } else {
                prof.setActive(true);
            }

            // A SQL NULL reads as false.
            prof.setCanSubscribe(rs.getBoolean("can_subscribe"));
            prof.setClonedProfileId(rs.getString("cloned_profile_ent_group_id"));
            prof.setClonedProfileCreatedBy(rs.getString("cloned_profile_created_by"));
            prof.setClonedProfileSubmittedBy(rs.getString("cloned_profile_submitted_by"));
            prof.setClonedProfileRejectReason(rs.getString("cloned_profile_reject_reason"));
            prof.setClonedProfileApprovedBy(rs.getString("cloned_profile_approved_by"));
            prof.setClonedProfileStatus(rs.getInt("cloned_profile_status"));
            String clonedProfileTrackingId = rs.getString("cloned_profile_tracking_id");
            Timestamp clonedProfileCreateTime = rs.getTimestamp("cloned_profile_create_date");

            prof.setClonedProfileTrackingId(clonedProfileTrackingId);

            // With no clone create date, the clone create time is left unset rather than set to
            // zero.
            if (clonedProfileCreateTime != null) {
                prof.setClonedProfileCreateTime(clonedProfileCreateTime.getTime());
            }

            return prof;
        } catch (SQLException e) {
            // The chained SQLExceptions are walked only when debug logging is on. The original
            // exception is always wrapped with code 2, while other exceptions use 42.
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            throw new EntitlementException(e1, method, 42);
        } finally {
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Returns the channel operation for a transaction id, or null if no row matches. Only the
     * first row is used.
     */
    @Override
    public EntChannelOps getEntChannelOpsByTrnId(String txnId) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getEntChannelOpsByTrnId: ";

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        if (txnId == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getEntChannelOpsByTrnId: Transaction ID is null.", 42);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        EntChannelOps entChannelOps = null;
        try {
            con = DBUtil.getConnection(this.poolId, true, 2);
            stmt = con.prepareStatement("SELECT member_id,trn_id,op_type,channel_id_init,channel_id_mod,last_update,batch_id,channel_group_id_init, "
                    + "channel_group_id_mod FROM ent_channel_ops WHERE trn_id=?");
            Object[] args = { txnId };
            this.setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, "SELECT member_id,trn_id,op_type,channel_id_init,channel_id_mod,last_update,batch_id,channel_group_id_init, "
                    + "channel_group_id_mod FROM ent_channel_ops WHERE trn_id=?");
            // If there are several rows for the same trn_id, all but the first are ignored.
            if (rs.next()) {
                entChannelOps = new EntChannelOps();

                entChannelOps.setMemberId(rs.getString("member_id"));
                entChannelOps.setTrnId(rs.getString("trn_id"));
                entChannelOps.setOpType(rs.getString("op_type"));
                entChannelOps.setChannelIDInit(rs.getString("channel_id_init"));
                entChannelOps.setChannelIDMod(rs.getString("channel_id_mod"));
                entChannelOps.setLastUpdate(rs.getTimestamp("last_update"));
                entChannelOps.setBatchId(rs.getString("batch_id"));
                // A SQL NULL group id is read as 0.
                entChannelOps.setChannelGroupIdInit(rs.getInt("channel_group_id_init"));
                entChannelOps.setChannelGroupIdMod(rs.getInt("channel_group_id_mod"));
            }
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            throw new EntitlementException(e1, method, 42);
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(this.poolId, con);
        }
        return entChannelOps;
    }

    /**
     * Links features to an already existing profile.
     * 
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#linkFeaturesToProfile(int,
     *      com.sap.banking.commonutil.beans.entitlements.Features)
     */
    @Override
    public void linkFeaturesToProfile(int profileGroupId, Features features) throws EntitlementException {
        String method = "EntitlementProfileAdapterImpl.addFeatures: ";

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            // The connection is opened without autocommit and passed down to the private overload.
            con = DBUtil.getConnection(this.poolId, false, 2);

            this.linkFeaturesToProfile(profileGroupId, features, con);
        } catch (EntitlementException ee) {
            throw ee;
        } catch (PoolException e) {
            throw new EntitlementException(e, method, 2);
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Links features to an already existing profile, using the given connection.
     * 
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#linkFeaturesToProfile(int,
     *      com.sap.banking.commonutil.beans.entitlements.Features)
     */
    private void linkFeaturesToProfile(int profileGroupId, Features features, Connection con) throws EntitlementException {
        String method = "EntitlementProfileAdapterImpl.linkFeaturesToProfile (Con): ";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // This flag is never set to true, so this overload never commits or returns the
        // connection. Whoever supplies the connection owns the transaction and must commit and
        // release it.
        boolean createdConnection = false;

        try {
            if (con == null) {
                con = DBUtil.getConnection(this.poolId, false, 2);
            }
            // Check that every feature to be linked exists and is active.
            Set<Integer> set = new HashSet<Integer>();

            // Ids are collected into a set so duplicates count once. For example, features with
            // ids 5, 5 and 7 give {5, 7}, and the check below then expects exactly 2 active rows.
            for (int i = 0; i < features.size(); i++) {
                set.add(((Feature) features.get(i)).getFeatureId());
            }

            // The ids are spliced into the IN list as text, such as "5,7". HashSet iteration order
            // is unspecified, which does not matter for a count.
            String featureIds = StringUtils.join(set, ",");

            String featureSql = String.format("select count(*) from feature where feature_id in (%s) and status = '1'", featureIds);

            stmt = con.prepareStatement(featureSql);
            rs = DBUtil.executeQuery(stmt, featureSql);
            if (rs.next()) {
                // Fewer matching rows than distinct ids means at least one id is missing or its
                // status is not '1'. Any mismatch aborts with 100901 before anything is inserted.
                if (rs.getInt(1) != set.size()) {
                    rs.close();
                    DBUtil.returnConnection(this.poolId, con);
                    throw new EntitlementException(method, 100901);
                }
            }
            stmt.close();
            rs.close();

            stmt =
                con.prepareStatement("insert into entitlement_feature (ent_feature_id, feature_id, ent_group_id, created_date, has_entitlements, sequenceno) "
                    + "values (?,?,?,?,?,?)");

            int entFeatureId = 0;
            // All rows inserted by this call share one created_date.
            Timestamp date = new Timestamp(new java.util.Date().getTime());
            Iterator it = features.iterator();

            // This runs once per distinct id, taking features from the list in their list order,
            // not from the set.
            for (int i = 0; i < set.size(); i++) {
                Feature feature = (Feature) it.next();
                int featureId = feature.getFeatureId();

                // Each row gets a fresh ent_feature_id, drawn on the same connection so it belongs
                // to the same transaction.
                entFeatureId = DBUtil.getNextId(con, getDbType(), "ent_feature_id");

                stmt.setInt(1, entFeatureId);
                stmt.setInt(2, featureId);
                stmt.setInt(3, profileGroupId);
                stmt.setTimestamp(4, date);

                if (feature.isEntitled()) {
                    stmt.setInt(5, 1);
                } else {
                    stmt.setInt(5, 0);
                }
                // The sequence is 1-based by loop position. For example, the third inserted row
                // gets 3, whatever sequence number the Feature carries.
                stmt.setInt(6, i + 1); // Sequence number

                DBUtil.executeUpdate(stmt, "insert into entitlement_feature (ent_feature_id, feature_id, ent_group_id, created_date, has_entitlements, sequenceno) "
                        + "values (?,?,?,?,?,?)");
            }

            if (createdConnection) {
                DBUtil.commit(con);
            }
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            // EntitlementException is rethrown unchanged so codes such as 100901 reach the caller
            // instead of being rewrapped as 42.
            if (e1 instanceof EntitlementException) {
                throw (EntitlementException) e1;
            } else {
                throw new EntitlementException(e1, method, 42);
            }
        } finally {
            DBUtil.closeAll(stmt, rs);
            if (createdConnection) {
                DBUtil.returnConnection(this.poolId, con);
            }
        }
    }

    /**
     * Modify the features mapped to a profile.
     * 
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#modifyFeaturesToProfile(int,
     *      com.sap.banking.commonutil.beans.entitlements.Features)
     */
    @Override
    public void modifyFeaturesToProfile(int profileGroupId, Features features) throws EntitlementException {
        String method = "EntitlementProfileAdapterImpl.modifyFeaturesToProfile: ";

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            // Autocommit is requested as false here. The updates and any inserts made through the
            // private overload on this same connection are committed together at the end.
            con = DBUtil.getConnection(this.poolId, false, 2);
            // Check that every feature to be mapped exists and is active.
            Set<Integer> set = new HashSet<Integer>();

            for (int i = 0; i < features.size(); i++) {
                set.add(((Feature) features.get(i)).getFeatureId());
            }

            String featureIds = StringUtils.join(set, ",");

            String featureSql = String.format("select count(*) from feature where feature_id in (%s) and status = '1'", featureIds);

            stmt = con.prepareStatement(featureSql);
            rs = DBUtil.executeQuery(stmt, featureSql);
            if (rs.next()) {
                if (rs.getInt(1) != set.size()) {
                    rs.close();
                    DBUtil.returnConnection(this.poolId, con);
                    throw new EntitlementException(method, 100901);
                }
            }
            stmt.close();
            rs.close();

            // One statement is prepared once and rebound for each feature by setArgs.
            stmt =
                con.prepareStatement("select ent_feature_id, feature_id, ent_group_id, member_id, member_type, member_subtype, created_date, has_entitlements, sequenceno "
                    + "from entitlement_feature where ent_group_id = ? and feature_id = ?");

            Features newFeatures = null;

            for (int i = 0; i < features.size(); i++) {
                Feature feature = (Feature) features.get(i);

                Object[] args = { profileGroupId, feature.getFeatureId() };

                this.setArgs(stmt, args);

                rs = DBUtil.executeQuery(stmt, featureSql);

                // Only the first matching link row is considered.
                boolean hasFeature = rs.next();

                // if feature is not linked yet, collect it to be linked afterwards
                if (!hasFeature) {
                    if (newFeatures == null) {
                        newFeatures = new Features();
                    }
                    newFeatures.add(feature);
                } else {

                    // The row is read while rs is still open; it is closed just before the update
                    // runs.
                    int hasEntitlements = rs.getInt("has_entitlements");

                    // created_date is always refreshed. has_entitlements and sequenceno are
                    // appended only when they differ, so the SET clause has 1 to 3 placeholders.
                    StringBuilder query = new StringBuilder("update entitlement_feature set created_date=?");
                    Timestamp date = new Timestamp(new java.util.Date().getTime());

                    if (hasEntitlements == feature.hasEntitlement()) {
                        // no need to do anything
                    } else {
                        query.append(",has_entitlements=?");
                    }

                    // Check if the sequence number needs update.
                    int seqNo = rs.getInt("sequenceno");

                    if (seqNo == feature.getSequenceNo()) {
                        // no need to update.
                    } else {
                        query.append(",sequenceno=?");
                    }

                    query.append(" where ent_group_id=? and feature_id=?");

                    PreparedStatement pstmt = con.prepareStatement(query.toString());

                    pstmt.setTimestamp(1, date);

                    // Parameters must be bound in the same order the clauses were appended. If
                    // both values changed: 1 date, 2 has_entitlements, 3 sequenceno, 4 group, 5
                    // feature. If neither changed: 1 date, 2 group, 3 feature.
                    int z = 2;
                    if (hasEntitlements == feature.hasEntitlement()) {
                        // no need to do anything
                    } else {
                        pstmt.setInt(z++, feature.hasEntitlement());
                    }

                    if (seqNo == feature.getSequenceNo()) {
                        // no need to do anything
                    } else {
                        pstmt.setInt(z++, feature.getSequenceNo());
                    }

                    pstmt.setInt(z++, profileGroupId);
                    pstmt.setInt(z++, feature.getFeatureId());

                    rs.close();

                    DBUtil.executeUpdate(pstmt, query.toString());

                    pstmt.close();
                }
            }

            // Link the features that were not linked to the profile yet.
            if (newFeatures != null && !newFeatures.isEmpty()) {
                this.linkFeaturesToProfile(profileGroupId, newFeatures, con);
            }

            // The commit is reached only if every update and insert succeeded; any exception skips
            // it.
            DBUtil.commit(con);
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            if (e1 instanceof EntitlementException) {
                throw (EntitlementException) e1;
            } else {
                throw new EntitlementException(e1, method, 42);
            }
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Gets the collection of Features with hasEntitlement bit for a given profile.
     * 
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#getFeatures(int,
     *      java.lang.String)
     */
    @Override
    public Features getFeatures(int profileGroupId, String locale) throws EntitlementException {
        // The arguments are included in this label so log lines and wrapped exceptions identify
        // the request.
        String method = "EntitltmentProfileAdapterImpl.getFeatures: profileGroupId=" + profileGroupId + ", locale=" + locale;

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        Features features = new Features();

        try {
            con = DBUtil.getConnection(this.poolId, true, 2);

            stmt =
                con.prepareStatement("select feat.feature_id, feat.name, ent_feat.has_entitlements, ent_feat.sequenceno, feat.status, feat.created_date "
                    + "from entitlement_feature ent_feat join feature feat on ent_feat.feature_id = feat.feature_id and feat.status = '1'" + " where ent_feat.ent_group_id=? "
                    + "order by ent_feat.sequenceno asc");

            if (locale == null) {
                locale = "en_US";
            }

            Object[] args = { profileGroupId };

            this.setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "select feat.feature_id, feat.name, ent_feat.has_entitlements, ent_feat.sequenceno, feat.status, feat.created_date "
                    + "from entitlement_feature ent_feat join feature feat on ent_feat.feature_id = feat.feature_id and feat.status = '1'" + " where ent_feat.ent_group_id=? "
                    + "order by ent_feat.sequenceno asc");

            // Rows arrive ordered by sequenceno. The join condition drops features whose status is
            // not '1', so inactive features never appear.
            while (rs.next()) {
                Feature feature = new Feature();
                feature.setFeatureId(rs.getInt("feature_id"));
                feature.setName(rs.getString("name"));
                int hasEntitlement = rs.getInt("has_entitlements");

                // Any positive has_entitlements counts as entitled here, whereas getProfileFeature
                // accepts only exactly 1.
                if (hasEntitlement > 0) {
                    feature.setEntitled(true);
                } else {
                    feature.setEntitled(false);
                }
                feature.setStatus(rs.getInt("status"));
                // A null created_date makes getTimestamp return null, which fails the whole list
                // with code 42.
                long time = rs.getTimestamp("created_date").getTime();
                feature.setCreatedDate(new Date(time));
                feature.setSequenceNo(rs.getInt("sequenceno"));
                feature.setProfileId(profileGroupId);

                features.add(feature);
            }
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            throw new EntitlementException(e1, method, 42);
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(this.poolId, con);
        }
        return features;
    }

    /**
     * Obtains the individual profile Feature information for a specified feature
     * 
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#getProfileFeature(int,
     *      int)
     */
    @Override
    public Feature getProfileFeature(int profileGroupId, int featureId) throws EntitlementException {
        // Returns the link between a profile and a single feature, or null if it is not linked.
        String method = "EntitlementProfileAdapterImpl.getProfileFeature: ";

        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        String getProfileFeatureSql = "";
        Feature profileFeature = null;

        try {
            con = DBUtil.getConnection(this.poolId, false, 2);
            getProfileFeatureSql =
                "select ent_feature_id, feature_id, ent_group_id, member_id, member_type, member_subtype, created_date, has_entitlements, sequenceno "
                    + "from entitlement_feature where ent_group_id = ? and feature_id = ?";
            stmt = con.prepareStatement(getProfileFeatureSql);

            Object[] args = { profileGroupId, featureId };

            this.setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, getProfileFeatureSql);

            boolean hasResults = rs.next();

            if (!hasResults) {

                profileFeature = null;

            } else {
                int hasEntitlements = rs.getInt("has_entitlements");

                profileFeature = new Feature();
                if (hasEntitlements == 1) {
                    profileFeature.setEntitled(true);
                } else {
                    profileFeature.setEntitled(false);
                }
                // Only the feature id and the entitled flag are filled in; every other field keeps
                // its default.
                profileFeature.setFeatureId(featureId);
            }
        } catch (SQLException e) {
            if (logger.isDebugEnabled()) {
                SQLException temp = e;
                while (temp != null) {
                    logger.debug(method, temp);
                    temp = temp.getNextException();
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e1) {
            this.logger.debug(method, e1);
            if (e1 instanceof EntitlementException) {
                throw (EntitlementException) e1;
            } else {
                throw new EntitlementException(e1, method, 42);
            }
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(this.poolId, con);
        }
        return profileFeature;
    }
}
