/*
 * Works on a pool that initialize registers from the injected data source, so initialize must run
 * before any query. getEntitlementGroup reads one group through readGroup, which code in this
 * package can also call on its own connection. getPerAccountRestrictions loads all group parents
 * and all BUSINESS members into maps, then walks each account restriction up the group tree in
 * findBusiness and collects the account IDs per business. Profile writes pass straight to the
 * profile adapter.
 */
package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupProperties;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementAdapter;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * The uncached entitlement adapter: reads entitlement groups (ENTITLEMENT_GROUP with their
 * ENTITLEMENT_GPROPS) and the per-account restrictions (ENTITLEMENT_RESTRICT rows on object type
 * "Account") straight from the database. The business of a restriction is the BUSINESS member
 * (ENTITLEMENT_GMEMB) of its group or of the nearest ancestor group that has one.
 */
public class EntitlementAdapterImpl implements EntitlementAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EntitlementAdapterImpl.class);

    /**
     * Package-visible, like readGroup, so code in this package can reuse the same queries.
     */
    static final String SQL_GET_GROUP =
        "SELECT ent_group_id, name, ent_group_type, parent_id, svc_bureau_id FROM entitlement_group WHERE ent_group_id = ?";
    static final String SQL_GET_GROUP_PROPS =
        "SELECT prop_name, prop_value FROM entitlement_gprops WHERE ent_group_id = ?";
    /**
     * Restrictions without an object ID are left out, so every collected entry names an account.
     */
    private static final String SQL_GET_ACCOUNT_RESTRICTIONS =
        "SELECT ent_group_id, object_id FROM entitlement_restrict WHERE object_type = ? AND object_id IS NOT NULL";
    private static final String SQL_GET_GROUP_PARENTS = "SELECT ent_group_id, parent_id FROM entitlement_group";
    private static final String SQL_GET_MEMBERS_OF_TYPE =
        "SELECT member_id, ent_group_id FROM entitlement_gmemb WHERE member_type = ?";

    @Autowired
    private DataSource dataSource;

    @Autowired
    private DatasourceConfigService datasourceConfigService;

    @Autowired
    @Lazy
    @Qualifier("entitlementProfileAdapterRef")
    private EntitlementProfileAdapter profileAdapter;

    private String poolName;

    /**
     * Registers the data source as this adapter's connection pool.
     */
    public void initialize() {
        // The returned name is what DBUtil.getConnection is given below.
        poolName = ConnectionPool.registerDataSource(dataSource, datasourceConfigService.getDbType());
        logger.info("EntitlementAdapterImpl initialized on pool {}", poolName);
    }

    @Override
    public EntitlementGroup getEntitlementGroup(int groupId) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.getEntitlementGroup";
        Connection con = null;
        EntitlementGroup group;
        try {
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            group = readGroup(con, groupId);
        } catch (Exception e) {
            throw new EntitlementException(e, thisMethod, 2);
        } finally {
            // The connection goes back to the pool before the missing-group check, so code 3 is
            // raised with no connection held.
            DBUtil.returnConnection(poolName, con);
        }
        if (group == null) {
            throw new EntitlementException(thisMethod, 3, "There is no entitlement group " + groupId + ".");
        }
        return group;
    }

    /**
     * Member-profile writes, here so that EntitlementMemberProfileInterceptor evicts the member's
     * cached profiles around them; the rows are written by the profile adapter.
     */
    @Override
    public void updateEntitlementProfile(EntitlementGroupMember member, EntitlementProfile profile,
            EntitlementProfile oldProfile) throws EntitlementException {
        // Only the profiles reach the profile adapter; member is used by the interceptor alone.
        profileAdapter.updateEntitlementProfile(profile, oldProfile);
    }

    @Override
    public void removeEntitlementProfile(EntitlementGroupMember member) throws EntitlementException {
        profileAdapter.removeEntitlementProfile(member);
    }

    @Override
    public void removeAllEntitlementProfilesOfMember(EntitlementGroupMember member) throws EntitlementException {
        profileAdapter.removeAllEntitlementProfilesOfMember(member);
    }

    /**
     * Reads one group with its properties on the given connection, or null when there is none.
     */
    static EntitlementGroup readGroup(Connection con, int groupId) throws Exception {
        // The connection belongs to the caller and is never closed here; only the statements and
        // result sets are.
        EntitlementGroup group = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DBUtil.prepareStatement(con, SQL_GET_GROUP);
            stmt.setInt(1, groupId);
            rs = DBUtil.executeQuery(stmt, SQL_GET_GROUP);
            if (rs.next()) {
                group = new EntitlementGroup();
                group.setGroupId(rs.getInt(1));
                group.setGroupName(rs.getString(2));
                group.setEntGroupType(rs.getString(3));
                group.setParentId(rs.getInt(4));
                group.setSvcBureauId(rs.getString(5));
            }
        } finally {
            // The first statement is closed before its variables are reused for the properties
            // query.
            DBUtil.closeAll(stmt, rs);
        }
        // Properties are read only for a group that was found, so a missing group costs one query
        // and yields null.
        if (group != null) {
            EntitlementGroupProperties props = new EntitlementGroupProperties();
            try {
                stmt = DBUtil.prepareStatement(con, SQL_GET_GROUP_PROPS);
                stmt.setInt(1, groupId);
                rs = DBUtil.executeQuery(stmt, SQL_GET_GROUP_PROPS);
                while (rs.next()) {
                    props.put(rs.getString(1), rs.getString(2));
                }
            } finally {
                DBUtil.closeAll(stmt, rs);
            }
            // A group without property rows still gets an empty properties object, not null.
            group.setProperties(props);
        }
        return group;
    }

    @Override
    public Map<String, Set<String>> getPerAccountRestrictions(Map<String, Object> extra) throws EntitlementException {
        final String thisMethod = "EntitlementAdapter.getPerAccountRestrictions";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        try {
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            // The whole parent table is loaded at once, so the walk in findBusiness needs no
            // further queries.
            Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
            stmt = DBUtil.prepareStatement(con, SQL_GET_GROUP_PARENTS);
            rs = DBUtil.executeQuery(stmt, SQL_GET_GROUP_PARENTS);
            while (rs.next()) {
                parents.put(rs.getInt(1), rs.getInt(2));
            }
            // Each statement is closed before the next one is prepared into the same variables;
            // finally closes only the last.
            DBUtil.closeAll(stmt, rs);

            Map<Integer, String> businessOfGroup = new HashMap<Integer, String>();
            stmt = DBUtil.prepareStatement(con, SQL_GET_MEMBERS_OF_TYPE);
            stmt.setString(1, "BUSINESS");
            rs = DBUtil.executeQuery(stmt, SQL_GET_MEMBERS_OF_TYPE);
            while (rs.next()) {
                // The map is keyed by group. If a group has several BUSINESS members, the one read
                // last wins, and the query fixes no order.
                businessOfGroup.put(rs.getInt(2), rs.getString(1));
            }
            DBUtil.closeAll(stmt, rs);

            stmt = DBUtil.prepareStatement(con, SQL_GET_ACCOUNT_RESTRICTIONS);
            stmt.setString(1, "Account");
            rs = DBUtil.executeQuery(stmt, SQL_GET_ACCOUNT_RESTRICTIONS);
            while (rs.next()) {
                String businessId = findBusiness(rs.getInt(1), parents, businessOfGroup);
                // Restrictions whose group chain has no BUSINESS member are dropped.
                if (businessId != null) {
                    // Sets merge repeats: two restrictions on account A1 in groups of the same
                    // business give A1 once.
                    result.computeIfAbsent(businessId, k -> new HashSet<String>()).add(rs.getString(2));
                }
            }
        } catch (Exception e) {
            throw new EntitlementException(e, thisMethod, 2);
        } finally {
            // Closes the last statement and result set and returns the connection, on success and
            // on failure.
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
        return result;
    }

    /**
     * Walks from the group up through its parents and returns the first BUSINESS member found, or
     * null. For example, with parents 40→12, 12→3, 3→0 and a member "B7" on 12, group 40 is
     * checked, then 12, which returns "B7"; 3 is never reached.
     */
    private static String findBusiness(int groupId, Map<Integer, Integer> parents, Map<Integer, String> businessOfGroup) {
        Set<Integer> seen = new HashSet<Integer>();
        Integer current = groupId;
        // The walk stops at a group missing from parents (null), at an ID of 0 or below (which is
        // how a NULL parent_id reads), and at a repeated ID, so a cycle cannot loop forever.
        while (current != null && current > 0 && seen.add(current)) {
            String businessId = businessOfGroup.get(current);
            if (businessId != null) {
                return businessId;
            }
            current = parents.get(current);
        }
        return null;
    }
}
