package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.logging.DebugLog;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.FeatureGroup;
import com.sap.banking.commonutil.beans.entitlements.FeatureGroups;
import com.sap.banking.commonutil.beans.entitlements.Features;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database adapter that reads features, feature groups, entitlement profiles and OBO profile job
 * types. Connections come from the pool named by poolId. SQL failures are rethrown as
 * EntitlementException with code 2, and other failures with code 42.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter
{
    /**
     * Name of the connection pool that the methods below borrow connections from.
     */
    private String poolId = null;

    /**
     * Gate checked by the public lookups before they touch the database.
     */
    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public Feature getFeatureByFeatureName(String featureName, String locale)
            throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException{
        final String method = "EntitlementProfileAdapterImpl.getFeatureByFeatureName: featureName=" + featureName + ".";

        // Every lookup that uses poolId is refused with code 1 until the adapter is marked
        // initialized.
        if (!initialized) {
            throw new com.galtezo.efs.adapters.entitlements.exception.EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        Feature feature = null;
        long time;

        try {
            con = DBUtil.getConnection(poolId, true, 2);
            stmt = con.prepareStatement("select " +
                    "feature.feature_id, feature.status, feature.created_date " +
                    "from feature feature " +
                    " where feature.name=?");
            if (locale == null){
                locale = "en_US";
            }

            Object[] args = {featureName};
            setArgs(stmt, args);

            String sqlStmt = "select " +
                    "feature.feature_id, feature.status, feature.created_date " +
                    "from feature feature " +
                    " where feature.name=?";
            rs = DBUtil.executeQuery(stmt, sqlStmt);

            // Only the first matching row is used. An unknown name returns null instead of
            // throwing.
            if (rs.next()){
                feature = new Feature();
                feature.setFeatureId(rs.getInt("feature_id"));
                feature.setName(featureName);
                feature.setStatus(rs.getInt("status"));

                // A null created_date throws a NullPointerException here, which is rethrown as an
                // EntitlementException with code 42.
                time = rs.getTimestamp("created_date").getTime();
                feature.setCreatedDate(new Date(time));
            }
        }
        catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled())
            {
                // Walks the chain of SQL exceptions so that each linked cause is logged. This
                // happens only when debug logging is on.
                for (; e != null; e = e.getNextException())
                {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            // The statement and result set are closed before the connection goes back to the pool.
            // This runs on both the success and the failure path.
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(poolId, con);
        }

        return feature;
    }

    @Override
    public Feature getFeatureByFeatureId(int featureId)  throws
              com.galtezo.efs.adapters.entitlements.exception.EntitlementException {
        String method = "EntitlementProfileAdapterImpl.getFeatureByFeatureId: featureName=" + featureId + ".";

        if(!initialized) {
            throw new com.galtezo.efs.adapters.entitlements.exception.EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        Feature feature = null;
        Map<String, List<String>> featureMap = new HashMap<String, List<String>>();
        String sqlStmt = "select f.feature_id, f.name, f.description, f.feature_group, f.status, ftp.prop_name, ftp.prop_value " +
        " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.feature_id = ?";
        String status;
        try {                   
            con = DBUtil.getConnection(poolId, true, 2);
            stmt = con.prepareStatement("select f.feature_id, f.name, f.description, f.feature_group, f.status, ftp.prop_name, ftp.prop_value " + 
               " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.feature_id = ?");
            Object[] args = {featureId};
            setArgs(stmt, args); 
            rs = DBUtil.executeQuery(stmt, sqlStmt);
            
            // The join returns one row per property of the feature. The feature fields come from
            // the first row, and every row adds one value to the list for its property name. For
            // example, rows (a, x) and (a, y) give {a=[x, y]}. Because this is an inner join, a
            // feature with no property rows returns null, just like an unknown id.
            while (rs.next())
            {
                if (feature == null){
                    feature = new Feature();
                    feature.setFeatureId(rs.getInt("feature_id"));
                    feature.setName(rs.getString("name"));
                    // Status is read as a string so that SQL NULL leaves the status unset. A
                    // non-numeric value throws NumberFormatException, which is rethrown with code
                    // 42.
                    status = rs.getString("status");
                    if (status != null){
                        feature.setStatus(Integer.parseInt(status));
                    }                    
                    
                    // The map is attached by reference before it is filled, so property rows read
                    // after this point still land in the feature's map.
                    feature.setFeatureMap(featureMap);
                }
                        
                String propName = rs.getString("prop_name");
                String propVaue = rs.getString("prop_value");                
                
                if(propName != null){
                    if(!featureMap.containsKey(propName)){
                        featureMap.put(propName, new ArrayList<String>());
                    }
                    featureMap.get(propName).add(propVaue);
                }
            }
            
        } catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled())
            {
                // Walks the chain of SQL exceptions so that each linked cause is logged. This
                // happens only when debug logging is on.
                for (; e != null; e = e.getNextException())
                {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(poolId, (Connection)con);
        }
        return feature;           
    }
    
    /* (non-Javadoc)
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#getMasterFeatureList()
     */
    @Override
    public Features getMasterFeatureList() throws EntitlementException {
        final String method = "EntitlementProfileAdapterImpl.getMasterFeatureList";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        Map<String, List<String>> featureMap = null;
        String status;

        Features features = new Features();

        try {
            con = DBUtil.getConnection(poolId, true, 2);
            // Active feature groups are loaded first so each feature below can be linked to its
            // group by feature_group_id.
            FeatureGroups featureGroups = getMasterFeatureGroupList(con);
            stmt = con.prepareStatement("select f.feature_id, f.name, f.description, f.feature_group_id, f.feature_sequence, f.status, ftp.prop_name, ftp.prop_value " + 
            " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.status = '1'");

            String sqlStmt = "select f.feature_id, f.name, f.description, f.feature_group_id, f.feature_sequence, f.status, ftp.prop_name, ftp.prop_value " + 
            " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.status = '1'";

            rs = DBUtil.executeQuery(stmt, sqlStmt);

            // The join returns one row per feature and property. Rows are grouped by feature name
            // through getByName, so a feature's rows do not need to be next to each other. Only
            // the first row for a name builds the Feature. Later rows reuse its map.
            while (rs.next())
            {
                Feature feature = null;
                String featureName = rs.getString("name");                    
                feature = features.getByName(featureName);
                if (feature == null){
                    featureMap = new HashMap<String, List<String>>();                          
                    feature = new Feature();                        
                    feature.setFeatureId(rs.getInt("feature_id"));
                    feature.setName(rs.getString("name"));
                    // Status is read as a string so that SQL NULL leaves the status unset. A
                    // non-numeric value throws NumberFormatException, which is rethrown with code
                    // 42.
                    status = rs.getString("status");
                    if (status != null){
                        feature.setStatus(Integer.parseInt(status));
                    }
                    int featureGroupId = rs.getInt("feature_group_id");
                    // The feature group is looked up only when active groups were loaded.
                    // Otherwise the feature is kept without a group.
                    if (featureGroups !=null && !featureGroups.isEmpty()){
                        FeatureGroup featureGroup = featureGroups.getById(featureGroupId);
                        feature.setFeatureGroup(featureGroup);
                    }
                    feature.setSequenceNo(rs.getInt("feature_sequence"));
                    feature.setFeatureMap(featureMap);
                    features.add(feature);
                }else {
                    // Switches featureMap to the existing feature's map so the property below is
                    // added to the right feature.
                    featureMap =  feature.getFeatureMap();
                }

                String propName = rs.getString("prop_name");
                String propVaue = rs.getString("prop_value");                

                if(propName != null){
                    if(!featureMap.containsKey(propName)){
                        featureMap.put(propName, new ArrayList<String>());
                    }
                    featureMap.get(propName).add(propVaue);
                }
            }

        } catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled())
            {
                for (; e != null; e = e.getNextException())
                {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        } finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(poolId, (Connection)con);
        }

        return features;
    }

    /**
     * Builds the active feature groups, each with its property map, keyed by feature group id.
     */
    private FeatureGroups getMasterFeatureGroupList(Connection con) throws EntitlementException{
        final String method = "EntitlementProfileAdapterImpl.getMasterFeatureGroupListForInit";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, List<String>> featureGroupMap = null;
        String status;

        FeatureGroups features = new FeatureGroups();
        try {
            con = DBUtil.getConnection(poolId, true, 2);
            stmt = con.prepareStatement("select fg.feature_group_id, fg.name, fg.group_sequence, fg.status, fgtp.prop_name, fgtp.prop_value " + 
            " from feature_group fg, feature_group_type_props fgtp where fg.feature_group_id = fgtp.feature_group_id and fg.status = '1'");

            String sqlStmt = "select fg.feature_group_id, fg.name, fg.group_sequence, fg.status, fgtp.prop_name, fgtp.prop_value " + 
            " from feature_group fg, feature_group_type_props fgtp where fg.feature_group_id = fgtp.feature_group_id and fg.status = '1'";                        

            rs = DBUtil.executeQuery(stmt, sqlStmt);

            // The same grouping as getMasterFeatureList, keyed by feature group id: one
            // FeatureGroup per id, and one property value added per row.
            while (rs.next())
            {
                FeatureGroup featureGroup = null;  
                final int featureGroupId = rs.getInt("feature_group_id");
                featureGroup = features.getById(featureGroupId);
                if (featureGroup == null){
                    featureGroupMap = new HashMap<String, List<String>>();
                    featureGroup = new FeatureGroup();
                    featureGroup.setFeatureGroupId(rs.getInt("feature_group_id"));
                    featureGroup.setName(rs.getString("name"));
                    featureGroup.setSequenceNo(rs.getInt("group_sequence"));
                    status = rs.getString("status");
                    if (status != null){
                        featureGroup.setStatus(Integer.parseInt(status));
                    }  
                    featureGroup.setFeatureGroupMap(featureGroupMap);

                    features.add(featureGroup);
                }else {
                    // Reuses the existing group's map so this row's property is added to that
                    // group.
                    featureGroupMap =  featureGroup.getFeatureGroupMap();
                }
                String propName = rs.getString("prop_name");
                String propVaue = rs.getString("prop_value");                

                if(propName != null){
                    if(!featureGroupMap.containsKey(propName)){
                        featureGroupMap.put(propName, new ArrayList<String>());
                    }
                    featureGroupMap.get(propName).add(propVaue);
                }
            }
        } catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled())
            {
                for (; e != null; e = e.getNextException())
                {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        } catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        } finally {
            DBUtil.closeAll(stmt, rs);
        }

        return features;
    }

    /**
     * Lists the profiles assigned to one entitlement group, using the caller's connection.
     */
    @Override
    public EntitlementGroupMembers getEntitlementProfilesInGroup(int groupId,
            Connection con,
            boolean commit)
    throws EntitlementException {
        final String method = "EntitlementAdapter.getEntitlementProfilesInGroup: ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        EntitlementGroupMembers profiles = new EntitlementGroupMembers();
        try {
            String sql = null;
            stmt = DBUtil.prepareStatement(con, "SELECT member_id, status FROM ent_user_profiles " +
                "WHERE profile_ent_group_id=?");
            stmt.setInt (1, groupId);
            rs = DBUtil.executeQuery(stmt, sql);
            EntitlementGroupMember profile = null;
            // Every row becomes a PROFILE member with sub type "1" in the requested group.
            while (rs.next()) {
                profile = new EntitlementGroupMember();
                profile.setId(rs.getString(1));
                profile.setMemberType("PROFILE");
                profile.setMemberSubType ("1");
                profile.setEntitlementGroupId(groupId);
                profile.setChannelId(rs.getString(2));
                profiles.add(profile);
            }
            // The caller owns the connection. This method commits or rolls back only when commit
            // is true, and it never returns the connection.
            if (commit) {
                DBUtil.commit(con);
            }
        } catch (Exception e) {
            // The rollback matches the commit above: the transaction is ended here only when this
            // method was asked to commit.
            if (commit) {
                DBUtil.rollback(con);
            }
            DebugLog.log(Level.FINER, "EntitlementAdapter.getEntitlementProfilesInGroup: " + e.getMessage());
            throw new EntitlementException("EntitlementAdapter.getEntitlementProfilesInGroup: " , 2);
        } finally {
            DBUtil.closeAll(stmt, rs);
        }
        return profiles;
    }

    /**
     * Returns the profiles stored for the group with sub type "5" or "6". An empty result gives an
     * empty list.
     */
    @Override
    public EntitlementProfiles getBusinessDefaultProfiles(int groupId)
        throws EntitlementException
    {
        final String method = "EntitlementAdapter.getBusinessDefaultProfiles: ";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        EntitlementProfiles profiles = new EntitlementProfiles();
        try {
            String sql = "";
            sql = "SELECT profile_ent_group_id,profile_type,profile_sub_type," +
                  "profile_scope,description,profile_category,create_date," +
                  "modified_date,activation_date,status,can_subscribe," +
                  "cloned_profile_ent_group_id,cloned_profile_create_date," +
                  "cloned_profile_reject_reason,cloned_profile_created_by," +
                  "cloned_profile_submitted_by,cloned_profile_approved_by," +
                  "cloned_profile_tracking_id,cloned_profile_status " +
                  "FROM ent_profile_info " +
                  "WHERE profile_ent_group_id=? AND (profile_sub_type=? OR profile_sub_type=?)";
            int idx = 0;
            con = DBUtil.getConnection(poolId, true,
                                       2);
            stmt = DBUtil.prepareStatement(con, sql);
            // The pre-increment binds the three placeholders as 1, 2 and 3, in the same order they
            // appear in the SQL.
            stmt.setInt (++idx, groupId);
            // Only profiles of sub type "5" or "6" are returned by this query.
            stmt.setString(++idx, String.valueOf("5"));
            stmt.setString(++idx, String.valueOf("6"));

            rs = DBUtil.executeQuery(stmt, sql);
            EntitlementProfile profile = null;
            int profEntGroupId;
            String clonedProfileTrackingId;
            Timestamp clonedProfileCreateTime;
            while (rs.next()) {
                profile = new EntitlementProfile();
                profEntGroupId = rs.getInt("profile_ent_group_id");
                profile.setProfileId(Integer.toString(profEntGroupId));
                profile.setProfileIdValue(profEntGroupId);
                // Only "C" marks a cross-channel profile. Any other value, including null, is
                // treated as per-channel.
                if ("C".equals(rs.getString("profile_type"))) {
                    profile.setCrossChannel(true);
                } else {
                    profile.setPerChannel(true);
                }
                profile.setProfileSubType(rs.getString("profile_sub_type"));
                // A null or non-numeric profile_scope throws here. The catch below turns that into
                // an EntitlementException with code 2.
                profile.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
                profile.setDescription(rs.getString("description"));
                profile.setProfileCategory(rs.getInt("profile_category"));
                profile.setStatus(Integer.toString(rs.getInt("status")));
                profile.setCanSubscribe(rs.getBoolean("can_subscribe"));
                profile.setClonedProfileId(rs.getString("cloned_profile_ent_group_id"));
                profile.setClonedProfileCreatedBy(rs.getString("cloned_profile_created_by"));
                profile.setClonedProfileSubmittedBy(rs.getString("cloned_profile_submitted_by"));
                profile.setClonedProfileRejectReason(rs.getString("cloned_profile_reject_reason"));
                profile.setClonedProfileApprovedBy(rs.getString("cloned_profile_approved_by"));
                profile.setClonedProfileStatus(rs.getInt("cloned_profile_status"));

                clonedProfileTrackingId = rs.getString("cloned_profile_tracking_id");
                clonedProfileCreateTime = rs.getTimestamp("cloned_profile_create_date");
                profile.setClonedProfileTrackingId(clonedProfileTrackingId);
                // The create time is set only when the column is not NULL. Otherwise the profile
                // keeps its default.
                if (clonedProfileCreateTime != null) {
                    profile.setClonedProfileCreateTime(clonedProfileCreateTime.getTime());
                }

                profiles.add(profile);
            }
        } catch (Exception e) {
            DebugLog.log(Level.FINER, "EntitlementAdapter.getBusinessDefaultProfiles: " + e.getMessage());
            throw new EntitlementException("EntitlementAdapter.getBusinessDefaultProfiles: " , 2);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, rs);
        }
        return profiles;
    }

    @Override
    public EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException{
        EntitlementProfile profile = checkGetEntitlementProfile(Integer.toString(groupId));
        return profile;
    }    
    /**
     * Looks up several features by id in a single query and stamps each one with the locale, which
     * defaults to en_US. Ids with no row are left out of the result.
     */
    @Override
    public Features getFeaturesByIds(List<Integer> featureIds, String locale) throws
            EntitlementException {
        final String method = "EntitltmentProfileAdapterImpl.getFeaturesByIds: featureIds=" + featureIds + ".";

        if (!initialized) {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        Feature feature = null;
        Features featureList = new Features();
        long time;
        try {
            con = DBUtil.getConnection(poolId, true, 2);
            // Duplicate ids are removed before they are joined into the IN list, in no fixed
            // order. For example, [3, 3, 7] gives "3,7" or "7,3".
            Set<Integer> set = new HashSet<Integer>(featureIds);
            String ids = StringUtils.join(set, ",");
            String featureSql = String.format("select " +
                    "feature.feature_id, feature.name, feature.status, feature.created_date " +
                    "from feature feature " +
                    "where feature.feature_id in (%s) ", ids);
            stmt = con.prepareStatement(featureSql);
            if (locale == null) {
                locale = "en_US";
            }

            rs = DBUtil.executeQuery(stmt, featureSql);

            while (rs.next()) {
                feature = new Feature();
                feature.setFeatureId(rs.getInt("feature_id"));
                feature.setName(rs.getString("name"));
                feature.setStatus(rs.getInt("status"));
                feature.setLocale(locale);

                // A null created_date throws a NullPointerException here, which is rethrown as an
                // EntitlementException with code 42.
                time = rs.getTimestamp("created_date").getTime();
                feature.setCreatedDate(new Date(time));
                featureList.add(feature);
            }
        }
        catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled()) {
                for (; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(stmt, rs);
            DBUtil.returnConnection(poolId, con);
        }

        return featureList;
    }

    /* (non-Javadoc)
     * @see com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter#getOBOProfiles
     *      (com.galtezo.csil.beans.entitlements.OBOProfileJobType)
     */
    @Override
    public List getOBOProfiles (OBOProfileJobType searchCriteria) throws EntitlementException {
        final String method = "EntitltmentProfileAdapterImpl.getOBOProfiles";

        List oBOProfileJobTypes = new ArrayList();
        if (!initialized) {
            throw new com.galtezo.efs.adapters.entitlements.exception.EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;


        try {
            con = DBUtil.getConnection(poolId, true, 2);
            // The LIKE comparisons have no wildcards of their own, so they match whole values. Any
            // % or _ in the user type still acts as a pattern.
            StringBuffer sql = new StringBuffer(
                    "select id, obo_profile_id, job_type_group_id from oboprofile_jobtype " +
                             "where obo_profile_id in " +
                             "(select ent_group_id from entitlement_group where ent_group_type like 'OBOProfile' " +
                             "and parent_id in( select ent_group_id from entitlement_group " +
                             "where ent_group_type like 'UserType' and name like ?)) " +
                             "and job_type_group_id = ?");
            stmt = con.prepareStatement(sql.toString());
            stmt.setString(1, searchCriteria.getUserType());
            stmt.setInt(2,searchCriteria.getJobTypeGroupId());

            rs = DBUtil.executeQuery(stmt, sql.toString());

            while (rs.next()) {
                OBOProfileJobType profileJobType = new OBOProfileJobType();
                profileJobType.setId(rs.getInt("id"));
                profileJobType.setOboProfileId(rs.getInt("obo_profile_id"));
                profileJobType.setJobTypeGroupId(rs.getInt("job_type_group_id"));
                oBOProfileJobTypes.add(profileJobType);

            }
        }
        catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled()) {
                for (; e != null; e = e.getNextException()) {
                    logger.debug(method, e);
                }
            }
            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeAll(stmt, rs);

            DBUtil.returnConnection(poolId, con);
        }

        return oBOProfileJobTypes;
    }
    private boolean _entChannelOpsCacheOn;

    public boolean isEntChannelOpsCacheOn() {
        return _entChannelOpsCacheOn;
    }

    public void setEntChannelOpsCacheOn(boolean entChannelOpsCacheOn) {
        _entChannelOpsCacheOn = entChannelOpsCacheOn;
    }

    private int maxEntriesInCache;

    public int getMaxEntriesInCache() {
        return maxEntriesInCache;
    }

    public void setMaxEntriesInCache(int maxEntriesInCache) {
        this.maxEntriesInCache = maxEntriesInCache;
    }
}
