/*
 * Stores and reads entitlement profile data over JDBC. Each public method checks its input,
 * borrows a pool connection or uses the caller's, runs one or a few statements and maps the rows
 * onto profile, member, feature or channel-operation beans. initialize has to run first: it sets
 * poolId from the pool registration and sets the initialized flag that most methods test before
 * touching the database. Channel operations can also go through an in-memory map keyed by
 * transaction id while the cache flag is on; reads, inserts and group moves fill it, and updates,
 * deletes and clean-ups drop entries or clear it. Every bound argument list goes through setArgs,
 * and SQL that needs the current time gets the time function for the configured database type.
 */
package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMembers;
import com.galtezo.csil.beans.entitlements.EntitlementProfile;
import com.galtezo.csil.beans.entitlements.EntitlementProfiles;
import com.galtezo.csil.beans.entitlements.OBOProfileJobType;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.db.PoolException;
import com.galtezo.util.logging.DebugLog;
import com.sap.banking.commonutil.beans.entitlements.Feature;
import com.sap.banking.commonutil.beans.entitlements.FeatureGroup;
import com.sap.banking.commonutil.beans.entitlements.FeatureGroups;
import com.sap.banking.commonutil.beans.entitlements.Features;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.sql.DataSource;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the SQL for entitlement profiles, user profile mappings, channel operations and profile
 * features. It also registers the data source with the connection pool.
 * <p>
 * Reads and writes entitlement channel operations (ent_channel_ops), profiles
 * (ent_profile_info), user profile mappings (ent_user_profiles), profile feature links
 * (entitlement_feature), features, feature groups and OBO profile job types through the
 * connection pool named by poolId.
 * <p>
 * Most ent_channel_ops operations come in two forms. One takes
 * a caller's connection and a commit flag. The other borrows a pool connection, runs the first
 * form with commit false, then commits or rolls back itself and always returns the connection.
 * Error codes: 1 not initialized, 2 connection or SQL failure, 42 bad input or any other failure.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter {
    /**
     * Message suffix for a failed connection borrow. The channel-operation wrappers append this
     * same literal text to their method prefix when DBUtil.getConnection throws, and then raise
     * code 2.
     */
    public static final String ERROR_NO_CONNECTION = " Could not get a DB connection.";

    /**
     * the database table name for "ent_profile_info".
     */
    public static final String SQL_PROFILE_INFO_TAB = "ent_profile_info";

    /**
     * the database table name for "ent_user_profiles".
     */
    public static final String SQL_ENT_USER_PROFILES_TAB = "ent_user_profiles";

    /**
     * the database table name for "ent_channel_ops".
     */
    public static final String SQL_ENT_CHANNEL_OPS_TAB = "ent_channel_ops";

    /**
     * Description column. It is shared by ent_profile_info and by the feature table, which is why
     * the feature-by-id and master feature queries select it with an f. alias.
     */
    public static final String SQL_COL_DESCRIPTION = "description";

    /**
     * the database table name for "oboprofile_jobtype".
     */
    public static final String SQL_OBOPROFILE_JOBTYPE_TAB = "oboprofile_jobtype";

    /**
     * The SQL column name for the Profile member id
     */
    public static final String SQL_COL_MEMBER_ID = "member_id";

    /**
     * The SQL column name for the channelId
     */
    public static final String SQL_COL_CHANNEL_ID = "channel_id";

    /**
     * Group id column name. It joins entitlement_feature link rows to a profile group and is used
     * by the nested entitlement_group selects in the consumer and OBO queries below.
     */
    public static final String SQL_COL_GROUP_ID = "ent_group_id";

    /**
     * The SQL column name for the transaction id column in ent_channel_ops table.
     */
    public static final String SQL_TRN_PROFILE_COL_TRN_ID = "trn_id";

    /**
     * The SQL column name for the operation type column in ent_channel_ops table.
     */
    public static final String SQL_TRN_PROFILE_COL_OP_TYPE = "op_type";

    /**
     * The SQL column name for the initial channel id for a entitlement group
     */
    public static final String SQL_TRN_PROFILE_COL_CHANNEL_ID_INIT = "channel_id_init";

    /**
     * The SQL column name for the channel id to be modified for a entitlement group
     */
    public static final String SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD = "channel_id_mod";

    /**
     * The SQL column name for the initial channel group id for a entitlement group
     **/
    public static final String SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_INIT = "channel_group_id_init";

    /**
     * The SQL column name for the channel group id to be modified for a entitlement group
     **/
    public static final String SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD = "channel_group_id_mod";

    /**
     * The SQL column name for the last update time of a transaction
     */
    public static final String SQL_TRN_PROFILE_COL_UPDATE_TIME = "last_update";

    /**
     * The SQL column name for the batch id of a transaction
     */
    public static final String SQL_TRN_PROFILE_COL_BATCH_ID = "batch_id";

    /**
     * the SQL column name for the user name
     */
    public static final String SQL_COL_USER_NAME = "user_name";
    /**
     * the SQL column name for profile type
     */
    public static final String SQL_COL_PROF_TYPE = "profile_type";
    /**
     * the SQL column name for parent profile
     */
    public static final String SQL_COL_PARENT_PROF = "parent_profile";
    /**
     * the SQL column name for profile scope
     */
    public static final String SQL_COL_PROFILE_SCOPE = "profile_scope";
    /**
     * the SQL column name for parent id
     */
    public static final String SQL_COL_PARENT_ID = "parent_id";
    /**
     * the SQL column name for profile entitlement group id (primary identifier)
     */
    public static final String SQL_COL_PROFILE_ENT_GROUP_ID = "profile_ent_group_id";
    /**
     * the SQL column name for profile sub-type
     */
    public static final String SQL_COL_PROFILE_SUB_TYPE = "profile_sub_type";
    /**
     * the SQL column name for profile category
     */
    public static final String SQL_COL_PROFILE_CATEGORY = "profile_category";
    /**
     * the SQL column name for initial creation date
     */
    public static final String SQL_COL_CREATE_DATE = "create_date";
    /**
     * the SQL column name for last modified date
     */
    public static final String SQL_COL_MODIFIED_DATE = "modified_date";
    /**
     * the SQL column name for activation date
     */
    public static final String SQL_COL_ACTIVATION_DATE = "activation_date";
    /**
     * the SQL column name for status
     */
    public static final String SQL_COL_STATUS = "status";
    /**
     * the SQL column name for canSubscribe
     */
    public static final String SQL_COL_CAN_SUBSCRIBE = "can_subscribe";

    /**
     * the SQL column name for prop_name
     */
    public static final String SQL_COL_PROP_NAME = "prop_name";
    /**
     * the SQL column name for prop_value
     */
    public static final String SQL_COL_PROP_VALUE = "prop_value";

    /**
     * The cloned_profile_* columns describe a cloned copy of a profile. modifyEntitlementProfile
     * writes all eight of them, and the full profile readers map them back onto the bean.
     */
    public static final String SQL_COL_CLONED_PROFILE_ENT_GROUP_ID = "cloned_profile_ent_group_id";
    public static final String SQL_COL_CLONED_PROFILE_REJECT_REASON = "cloned_profile_reject_reason";
    public static final String SQL_COL_CLONED_PROFILE_CREATED_BY = "cloned_profile_created_by";
    public static final String SQL_COL_CLONED_PROFILE_SUBMITTED_BY = "cloned_profile_submitted_by";
    public static final String SQL_COL_CLONED_PROFILE_APPROVED_BY = "cloned_profile_approved_by";
    public static final String SQL_COL_CLONED_PROFILE_CREATE_DATE = "cloned_profile_create_date";
    public static final String SQL_COL_CLONED_PROFILE_TRACKING_ID = "cloned_profile_tracking_id";
    public static final String SQL_COL_CLONED_PROFILE_STATUS = "cloned_profile_status";

    /* db time queries */
    public static final String SQL_GET_DB_TIME_DB2 = "select current timestamp from sysibm.sysdummy1";
    /**
     * The same query getDBTimeQuery returns for the ORACLE:THIN and ORACLE:OCI8 database types.
     */
    public static final String SQL_GET_DB_TIME_ORACLE = "select systimestamp from dual";
    /**
     * Shared by the ASE and MSSQL:THIN types, which both read the server time through getdate().
     */
    public static final String SQL_GET_DB_TIME_ASE = "select getdate()";
    public static final String SQL_GET_DB_TIME_POSTGRESQL = "select now()";
    /**
     * HANA is the last type getDBTimeQuery accepts. Any type not matched by one of these five
     * forms raises code 33 there.
     */
    public static final String SQL_GET_DB_TIME_HANA = "select current_timestamp from dummy";

    /**
     * the database table name for "entitlement_feature".
     */
    public static final String SQL_PROFILE_FEATURE_TAB = "entitlement_feature";

    /**
     * A select list with no FROM clause, so it only works as a prefix: each constant built on it
     * appends FROM ent_profile_info and its own WHERE clause. Its nineteen columns are the ones
     * the full profile readers map, including every cloned_* column.
     */
    private static final String SQL_GET_ENT_PROFILE_INFO = "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status";

    public static final String SQL_GET_ENT_PROFILE = SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB
            + " WHERE profile_ent_group_id=?";

    /**
     * Open-ended IN list. The caller must append one placeholder per id and the closing
     * parenthesis. getEntitlementProfilesByIDs builds its statement from the same prefix text in
     * exactly that way.
     */
    public static final String SQL_GET_ENT_PROFILES_BY_IDS = SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB
            + " WHERE profile_ent_group_id IN (";

    /**
     * Twelve placeholders in column order. addEntitlementProfile binds one timestamp to
     * create_date, modified_date and activation_date. It binds the twelfth, can_subscribe,
     * separately because the type it uses depends on the database product.
     */
    public static final String SQL_ADD_ENT_PROFILE = "INSERT INTO " + SQL_PROFILE_INFO_TAB +
            "(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description," +
            "profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Finds a member's profile mappings and leaves out profiles whose sub type in ent_profile_info
     * is '8'. The constant that follows is the mirror query, which keeps only sub type '8'.
     */
    public static final String SQL_GET_USER_PROFILE_MAPPING_INFO = "SELECT eup.profile_ent_group_id, eup.status FROM " + SQL_ENT_USER_PROFILES_TAB + " eup " + ", " + SQL_PROFILE_INFO_TAB + " efi" + " where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type != '8'";
    public static final String SQL_GET_USER_PERSONAL_PROFILE_MAPPING_INFO = "SELECT eup.profile_ent_group_id, eup.status FROM " + SQL_ENT_USER_PROFILES_TAB + " eup " + ", " + SQL_PROFILE_INFO_TAB + " efi" + " where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type = '8'";
    public static final String SQL_GET_USER_PROFILE_MEMBERS_BYGROUP_ID = "SELECT member_id, status FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id=?";
    /**
     * Open-ended IN list like SQL_GET_ENT_PROFILES_BY_IDS. getProfileUsersByGroupIds appends the
     * placeholders and the closing parenthesis to the same text before it prepares the statement.
     */
    public static final String SQL_GET_USER_PROFILE_MEMBERS_BYGROUP_IDS = "select member_id, profile_ent_group_id from " + SQL_ENT_USER_PROFILES_TAB + " where profile_ent_group_id in ( ";

    /**
     * Filters profile_sub_type on ent_user_profiles itself, without the join to ent_profile_info
     * used by the other member queries. getAllEntitlementProfileIds runs the same text and binds
     * the directory id as a string.
     */
    public static final String SQL_GET_ALL_PROFILE_IDS_FOR_USER = "SELECT profile_ent_group_id FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE member_id=? and profile_sub_type != '8'";

    /**
     * Joined read of a member's profiles outside sub type '8'. It returns the eight columns
     * getAllEntitlementProfiles maps and no cloned_* columns.
     */
    public static final String SQL_GET_ALL_PROFILES_FOR_USER = "SELECT " +
            " epf.profile_ent_group_id," +
            "epf.profile_type," +
            "epf.profile_sub_type," +
            "epf.profile_scope," +
            "epf.description," +
            "epf.profile_category," +
            "epf.status, " +
            "epf.can_subscribe " +
            "FROM " + SQL_PROFILE_INFO_TAB + " epf, " + SQL_ENT_USER_PROFILES_TAB + " eup " +
            "WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id " +
            "AND eup.member_id=?";

    /**
     * Six placeholders: member, profile group, three dates and status. The private
     * setEntitlementProfile binds one timestamp to all three dates and status 1 on each insert.
     */
    public static final String SQL_SET_PROFILE = "INSERT INTO " + SQL_ENT_USER_PROFILES_TAB +
            " ( member_id,profile_ent_group_id,create_date,modified_date,activation_date," +
            "status ) VALUES (?,?,?,?,?,?)";

    /**
     * Points every mapping of one member at a single profile group, whatever group each row held
     * before. With several mappings they all end up with the same group.
     */
    public static final String SQL_UPDATE_PROFILE = "UPDATE " + SQL_ENT_USER_PROFILES_TAB +
            " SET profile_ent_group_id=? WHERE member_id =?";

    /**
     * Deletes exactly one member-to-group mapping. The private removeEntitlementProfile runs this
     * text on the caller's connection.
     */
    public static final String SQL_REMOVE_PROFILE = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB +
            " WHERE member_id =? AND profile_ent_group_id =?";

    /**
     * Both placeholders take the same member id. The subquery limits the delete to that member's
     * groups outside sub type '8', so rows of sub type '8' remain.
     */
    public static final String SQL_REMOVE_ALL_PROFILES = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB +
            " WHERE member_id =? and profile_ent_group_id in ( SELECT " +
            " epf.profile_ent_group_id FROM " + SQL_PROFILE_INFO_TAB + " epf, " + SQL_ENT_USER_PROFILES_TAB + " eup " +
            "WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id" +
            " = eup.profile_ent_group_id AND eup.member_id=? )";

    /**
     * Deletes every member mapping of one profile group. removeMembersForProfile runs this after
     * parsing the id to int.
     */
    public static final String SQL_REMOVE_MEMBERS_FOR_PROFILE = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id =?";

    public static final String SQL_GET_MEMBERS_FOR_PROFILE = "SELECT member_id, status FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id=?";

    /**
     * count(member_id) returns a single row even when no mapping exists, so callers read 0 rather
     * than an empty result.
     */
    public static final String SQL_GET_MEMBER_COUNT_FOR_PROFILE = "SELECT count(member_id) FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id =?";

    /**
     * Sets status on every mapping of a profile group at once. setActiveStatus binds 1 to activate
     * and 2 to deactivate.
     */
    public static final String SQL_PROFILE_SET_ACTIVE_STATUS = "UPDATE " + SQL_ENT_USER_PROFILES_TAB +
            " SET status=? WHERE profile_ent_group_id =?";

    /**
     * Message of the code 1 exception. Each initialized check throws this same text, written out
     * inline in every method.
     */
    public static final String MSG_NOT_INIT = "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.";
    /**
     * the field name used for the profile status
     */
    public static final String STATUS_KEY = "PFST";
    /**
     * SQL statements used to modify existing profile
     */
    public static final String SQL_MOD_ENT_PROFILE =
            "UPDATE " + SQL_PROFILE_INFO_TAB + " SET profile_scope=?,description=?,modified_date=?,status=?," +
                    "can_subscribe =?, profile_sub_type =?, " +
                    "cloned_profile_ent_group_id=?, cloned_profile_tracking_id=?, cloned_profile_create_date=?, " +
                    "cloned_profile_reject_reason=?, cloned_profile_created_by=?, cloned_profile_submitted_by =?, " +
                    "cloned_profile_approved_by=?, cloned_profile_status=?  " +
                    " WHERE profile_ent_group_id=?";

    /**
     * SQL statements used to delete a profile
     */
    public static final String SQL_DEL_ENT_PROFILE = "DELETE FROM " + SQL_PROFILE_INFO_TAB + " WHERE profile_ent_group_id=?";

    /**
     * Removes every feature link of one profile group. deleteProfileFeatureAssociation runs the
     * same text and turns the row count into its boolean result.
     */
    public static final String SQL_DEL_PROFILE_FEATURE_ASSOCIATION = "DELETE FROM " + SQL_PROFILE_FEATURE_TAB + " WHERE ent_group_id=?";

    /**
     * Three binds: the group id, then two sub type strings. getBusinessDefaultProfiles runs the
     * same text and passes "5" and "6" for the two sub types.
     */
    public static final String SQL_GET_BUSINESS_DEFAULT_ENTITLEMENT_PROFILES =
            SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB + " WHERE profile_ent_group_id=? AND ("
                    + SQL_COL_PROFILE_SUB_TYPE + "=? OR " + SQL_COL_PROFILE_SUB_TYPE + "=?)";

    /**
     * Finds members of groups whose parent is the bound id and that also appear among groups with
     * a customer of type 4 or 7. Those members are joined to customer and ent_profile_info to
     * return user name, type, channel and parent profile.
     */
    public static final String SQL_GET_CONSUMER_PROFILE_IN_SVC_PKG =
            "SELECT r.user_name, q.member_id, q.ent_group_id, r.customer_type, x.channel_id, x.parent_profile FROM entitlement_gmemb q, " + "customer r, " + SQL_PROFILE_INFO_TAB + " x " +
                    "where q.member_id=r.directory_id and q.member_id=x.profile_id and x." + SQL_COL_GROUP_ID + " in ( " +
                    "select " + SQL_COL_GROUP_ID + " from entitlement_group where " +
                    SQL_COL_PARENT_ID + "=?" + " AND " + SQL_COL_GROUP_ID + " in (" +
                    "select g." + SQL_COL_GROUP_ID + " from customer c, entitlement_gmemb" +
                    " m, entitlement_group g " + "where c.directory_id=m.member_id" +
                    " and  c.customer_type in ('4','7') and g." + SQL_COL_GROUP_ID + "=m.ent_group_id))";

    /**
     * Same query as the previous constant, except that directory_id is cast to VARCHAR in both
     * comparisons so that it is matched against member_id as text.
     */
    public static final String SQL_GET_CONSUMER_PROFILE_IN_SVC_PKG_ASE =
            "SELECT r.user_name, q.member_id, q.ent_group_id, r.customer_type, x.channel_id, x.parent_profile FROM entitlement_gmemb q, " + "customer r, " + SQL_PROFILE_INFO_TAB + " x " +
                    "where q.member_id=CAST(r.directory_id as VARCHAR) and q.member_id=x.profile_id and x." + SQL_COL_GROUP_ID + " in ( " +
                    "select " + SQL_COL_GROUP_ID + " from entitlement_group where " +
                    SQL_COL_PARENT_ID + "=? " +
                    " AND " + SQL_COL_GROUP_ID + " in (" +
                    "select g." + SQL_COL_GROUP_ID + " from customer c, entitlement_gmemb" +
                    " m, entitlement_group g " + "where CAST(c.directory_id as VARCHAR)=m.member_id" +
                    "  and  c.customer_type in ('4','7') and g." + SQL_COL_GROUP_ID + "=m.ent_group_id))";


    /**
     * ***************SQL statements used by ent_channel_ops table*****************************
     */

    /**
     * SQL statement to get entitlement group channels associated with a transaction
     */
    public static final String SQL_GET_CHANNEL_FOR_TRN = "SELECT " + SQL_COL_MEMBER_ID + ", " + SQL_TRN_PROFILE_COL_TRN_ID + ", " +
            SQL_TRN_PROFILE_COL_OP_TYPE + ", " + SQL_TRN_PROFILE_COL_CHANNEL_ID_INIT + ", " +
            SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + ", " + SQL_TRN_PROFILE_COL_BATCH_ID + ", " +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + ", " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_INIT + ", " +
            SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD +
            " FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " + SQL_TRN_PROFILE_COL_TRN_ID + "=? " + "AND " +
            SQL_TRN_PROFILE_COL_OP_TYPE + "=?";

    /**
     * SQL statement to get entitlement group channels associated with a transaction id
     */
    public static final String SQL_GET_ENT_CHANNEL_OPS_BY_TRNID = "SELECT " +
            SQL_COL_MEMBER_ID + "," + SQL_TRN_PROFILE_COL_TRN_ID + "," + SQL_TRN_PROFILE_COL_OP_TYPE + "," +
            SQL_TRN_PROFILE_COL_CHANNEL_ID_INIT + "," + SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + "," +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + "," + SQL_TRN_PROFILE_COL_BATCH_ID + "," +
            SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_INIT + ", " +
            SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD +
            " FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " + SQL_TRN_PROFILE_COL_TRN_ID + "=?";

    /**
     * SQL statement to get entitlement group channels associated with a channel id
     */
    public static final String SQL_GET_ENT_CHANNEL_OPS_BY_CHANNELID =
            "SELECT " + SQL_COL_MEMBER_ID + ", " + SQL_TRN_PROFILE_COL_TRN_ID + ", " +
                    SQL_TRN_PROFILE_COL_OP_TYPE + ", " + SQL_TRN_PROFILE_COL_CHANNEL_ID_INIT + ", " +
                    SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + ", " +
                    SQL_TRN_PROFILE_COL_BATCH_ID + ", " + SQL_TRN_PROFILE_COL_UPDATE_TIME
                    + ", " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_INIT + ", " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD +
                    " FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD + "=?";

    /**
     * SQL statement to add a uncommitted channel change to the ent_channel_ops table
     */
    public static final String SQL_ADD_TRN_CHANNEL = "INSERT INTO " + SQL_ENT_CHANNEL_OPS_TAB +
            " (" + SQL_COL_MEMBER_ID + ", " + SQL_TRN_PROFILE_COL_TRN_ID + "," +
            " " + SQL_TRN_PROFILE_COL_OP_TYPE + ", " + SQL_TRN_PROFILE_COL_CHANNEL_ID_INIT + ", " +
            SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + ", " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_INIT + ", " +
            SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD +
            ", " + SQL_TRN_PROFILE_COL_BATCH_ID + ", " + SQL_TRN_PROFILE_COL_UPDATE_TIME + ")" +
            " VALUES (?,?,?,?,?,?,?,?,";

    /**
     * SQL statement to modify an entry in the ent_channel_ops table for a given Transaction id
     */
    public static final String SQL_UPDATE_TRN_CHANNEL = "UPDATE " + SQL_ENT_CHANNEL_OPS_TAB + " SET " +
            SQL_COL_MEMBER_ID + "=?, " + SQL_TRN_PROFILE_COL_TRN_ID + "=?, " +
            SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + "=?, " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD + "=?, " +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + "=";

    /**
     * SQL statement to modify an entry in the ent_channel_ops table for a given Operation Group id
     **/
    public static final String SQL_UPDATE_OPS_CHANNEL = "UPDATE " + SQL_ENT_CHANNEL_OPS_TAB + " SET " +
            SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD + "=?, " +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + "=";

    /**
     * SQL statement to modify the channel columns of entries in the ent_channel_ops table
     */
    public static final String SQL_UPDATE_BATCH_CHANNEL = "UPDATE " + SQL_ENT_CHANNEL_OPS_TAB + " SET " +
            SQL_TRN_PROFILE_COL_CHANNEL_ID_MOD + "=?, " + SQL_TRN_PROFILE_COL_CHANNEL_GROUP_ID_MOD + "=?, " +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + "=";

    /**
     * SQL statement to delete the entry for a given Transaction id in ent_channel_ops
     */
    public static final String SQL_DELETE_TRN_CHANNEL = "DELETE FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " +
            SQL_TRN_PROFILE_COL_TRN_ID + "=? AND " + SQL_TRN_PROFILE_COL_OP_TYPE + "=?";

    /**
     * SQL statement to delete the entries for given Transaction ids in ent_channel_ops
     */
    public static final String SQL_DELETE_TRN_CHANNELS = "DELETE FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " +
            SQL_TRN_PROFILE_COL_TRN_ID;

    /**
     * SQL statement to delete the entries for Transaction id that were last modified <
     */
    public static final String SQL_CLEAN_UP_TRNS_SINCE = "DELETE FROM " + SQL_ENT_CHANNEL_OPS_TAB + " WHERE " +
            SQL_TRN_PROFILE_COL_UPDATE_TIME + " < ?";
    /**
     * SQL statement to count the active features among a list of feature ids
     */
    public static final String SQL_VALIDATE_FEATURE_LIST = "select count(*) from feature"
            + " where feature_id in (%s) and status = '1'";

    /**
     * Column names for the feature, feature_group and entitlement_feature tables.
     * SQL_COL_FEATURE_NAME and SQL_COL_FEATURE_GROUP_NAME both hold "name", because each table has
     * its own name column.
     */
    public static final String SQL_COL_FEATURE_ID = "feature_id";
    public static final String SQL_COL_FEATURE_NAME = "name";
    public static final String SQL_COL_FEATURE_SEQUENCE = "feature_sequence";
    public static final String SQL_COL_FEATURE_GROUP_ID = "feature_group_id";
    public static final String SQL_COL_FEATURE_GROUP_NAME = "name";
    public static final String SQL_COL_FEATURE_GROUP_SEQ = "group_sequence";
    public static final String SQL_COL_CREATED_DATE = "created_date";
    public static final String SQL_COL_HAS_ENTITLEMENTS = "has_entitlements";
    public static final String SQL_COL_SEQUENCE_NO = "sequenceno";
    public static final String SQL_COL_ENTFEATUREID = "ent_feature_id";
    /**
     * Six placeholders. linkFeaturesToProfile takes ent_feature_id from DBUtil.getNextId and binds
     * sequenceno as a 1-based position among the links it inserts in that call.
     */
    public static final String SQL_ADD_FEATURES = "insert into " + SQL_PROFILE_FEATURE_TAB + " (ent_feature_id, feature_id, " +
            "ent_group_id, created_date, has_entitlements, sequenceno) values (?,?,?,?,?,?)";
    /**
     * Reads one link row by profile group and feature. modifyFeaturesToProfile and
     * getProfileFeature run the same text to decide whether a link exists.
     */
    public static final String SQL_GET_ENTITLEMENT_FEATURE_BY_FEATUREID =
            "select ent_feature_id, feature_id, ent_group_id, member_id, member_type, member_subtype, " +
                    "created_date, has_entitlements, sequenceno from " + SQL_PROFILE_FEATURE_TAB + " where ent_group_id = ? and feature_id = ?";
    /**
     * SQL statement to get feature list by profile
     */
    public static final String SQL_GET_FEATURES_BY_PROFILE_GROUPID =
            "select feat." + SQL_COL_FEATURE_ID + ", feat." + SQL_COL_FEATURE_NAME + ", ent_feat." + SQL_COL_HAS_ENTITLEMENTS + ", " +
                    "ent_feat." + SQL_COL_SEQUENCE_NO + ", feat." + SQL_COL_STATUS + ", feat." + SQL_COL_CREATED_DATE +
                    " from " + SQL_PROFILE_FEATURE_TAB + " ent_feat join feature feat on ent_feat." + SQL_COL_FEATURE_ID +
                    " = feat." + SQL_COL_FEATURE_ID + " and feat." + SQL_COL_STATUS + " = '1'" + " where ent_feat." + SQL_COL_GROUP_ID + "=? order by ent_feat." + SQL_COL_SEQUENCE_NO + " asc";
    /**
     * Name lookup on the feature table. getFeatureByFeatureName reads only the first matching row,
     * so a name shared by two features resolves to whichever row comes first.
     */
    public static final String SQL_GET_FEATURES_BY_FEATURE_NAME =
            "select feature." + SQL_COL_FEATURE_ID + ", feature." + SQL_COL_STATUS + ", " + "feature." + SQL_COL_CREATED_DATE +
                    " from feature feature " + " where feature." + SQL_COL_FEATURE_NAME + "=?";
    /**
     * Inner join with feature_type_props: it returns one row per property of the feature and no
     * row when the feature has no properties. getFeatureByFeatureId merges these rows into one
     * bean.
     */
    public static final String SQL_GET_FEATURES_BY_FEATURE_ID =
            "select f." + SQL_COL_FEATURE_ID + ", f." + SQL_COL_FEATURE_NAME + ", f." + SQL_COL_DESCRIPTION + ", f." +
                    "feature_group, f." + SQL_COL_STATUS + ", ftp." + SQL_COL_PROP_NAME + ", ftp." + SQL_COL_PROP_VALUE +
                    "  from feature f" + ", feature_type_props ftp where f." + SQL_COL_FEATURE_ID + " = ftp." + SQL_COL_FEATURE_ID +
                    " and f." + SQL_COL_FEATURE_ID + " = ?";
    /**
     * All active features joined to their properties, one row per feature and property.
     * getMasterFeatureList groups the rows back into one Feature per name.
     */
    public static final String SQL_GET_MASTER_FEATURES =
            "select f." + SQL_COL_FEATURE_ID + ", f." + SQL_COL_FEATURE_NAME + ", f." + SQL_COL_DESCRIPTION + ", f." +
                    SQL_COL_FEATURE_GROUP_ID + ", f." + SQL_COL_FEATURE_SEQUENCE + ", f." + SQL_COL_STATUS + ", ftp." + SQL_COL_PROP_NAME + ", ftp." + SQL_COL_PROP_VALUE +
                    "  from feature f" + ", feature_type_props ftp where f." + SQL_COL_FEATURE_ID + " = ftp." + SQL_COL_FEATURE_ID +
                    " and f." + SQL_COL_STATUS + " = '1'";
    /**
     * Active feature groups joined to their properties. getMasterFeatureGroupList merges rows that
     * share a group id into one FeatureGroup.
     */
    private static final String GET_MASTER_FEATURES_GROUP =
            "select fg." + SQL_COL_FEATURE_GROUP_ID + ", fg." + SQL_COL_FEATURE_GROUP_NAME + ", fg." + SQL_COL_FEATURE_GROUP_SEQ + ", fg." +
                    SQL_COL_STATUS + ", fgtp." + SQL_COL_PROP_NAME + ", fgtp." + SQL_COL_PROP_VALUE +
                    "  from feature_group fg" + ", feature_group_type_props fgtp where " +
                    "fg." + SQL_COL_FEATURE_GROUP_ID + " = fgtp." + SQL_COL_FEATURE_GROUP_ID +
                    " and fg." + SQL_COL_STATUS + " = '1'";
    /**
     * %s is filled by String.format with a comma-joined list of int ids, not by bind parameters,
     * so the statement text changes with every id set.
     */
    public static final String SQL_GET_FEATURES_BY_IDS =
            "select feature." + SQL_COL_FEATURE_ID + ", feature." + SQL_COL_FEATURE_NAME + ", feature."
                    + SQL_COL_STATUS + ", feature." + SQL_COL_CREATED_DATE + " from feature"
                    + " feature where feature." + SQL_COL_FEATURE_ID + " in (%s) ";
    /**
     * The group id is a bind parameter, while the feature id list is formatted into %s.
     * deleteProfileFeatures checks the ids against the active feature table before it runs this.
     */
    public static final String SQL_DELETE_FEATURE_BY_FEATUREID = "delete from " + SQL_PROFILE_FEATURE_TAB
            + " where ent_group_id = ? and feature_id in (%s)";
    /**
     * Two binds: a LIKE pattern for the UserType group name and the job type group id. The nested
     * selects go from matching UserType groups to their OBOProfile child groups and then to the
     * job type rows of those profiles.
     */
    public static final String SQL_SEARCH_OBO_PROFILES =
            "select id, obo_profile_id, job_type_group_id from " + SQL_OBOPROFILE_JOBTYPE_TAB +
                    " where obo_profile_id in " +
                    "(select " + SQL_COL_GROUP_ID +
                    " from entitlement_group where ent_group_type like 'OBOProfile' and parent_id in( " +
                    "select " + SQL_COL_GROUP_ID + " from entitlement_group" +
                    " where ent_group_type like 'UserType' and name like ?)) " +
                    "and job_type_group_id = ?";
    /**
     * This Channel Id signifies entitlements to be applied across channels
     */
    public static final String CROSS_CH = "C";

    /**
     * This Channel Id signifies entitlements to be applied per its channel
     */
    public static final String PER_CH = "P";

    /**
     * The DBPool identifier to get connection from.
     * This stays null until initialize or setPoolId assigns it.
     */
    private String poolId = null;

    /**
     * The key used when loading the dbType property.
     */
    private static final String DB_TYPE = "dbType";

    /**
     * Flag to see if this class has been initialized.
     * Every write method checks this flag and throws code 1 when it is false; the read by group
     * ids does not check it.
     */
    private boolean initialized = false;

    /**
     * Per-instance SLF4J logger. SQLException chains are walked and logged only when debug is
     * enabled, so at other levels only the wrapping EntitlementException carries the cause.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Values stored in entitlement_feature.has_entitlements: 1 for entitled, 0 for not, as
     * linkFeaturesToProfile writes them.
     */
    private static final int HAS_ENTITLEMENT_TRUE = 1;
    private static final int HAS_ENTITLEMENT_FALSE = 0;
    private static final int TYPE_CUSTOMER = 1;

    /**
     * Flag to see if ent_channel_ops table is cached.
     */
    private boolean _entChannelOpsCacheOn;

    /**
     * Upper bound on cached channel operations, read by removeEldestEntry after every put. It is 0
     * until setMaxEntriesInCache runs, and at 0 each put evicts the entry it just added, so the
     * cache stays empty.
     */
    private int maxEntriesInCache;

    /**
     * Supplies the database type string that drives initialize, addDBTimestamp, getDBTimeQuery and
     * the isolation-level checks. getDbType asks the service again on every call rather than
     * keeping the value.
     */
    @Autowired
    private DatasourceConfigService datasourceConfigService;

    /**
     * Cache of channel operations, dropping the eldest entry once it holds more than maxEntriesInCache entries.
     */
    private LinkedHashMap<String, EntChannelOps> entChannelOpsCache = new LinkedHashMap<String, EntChannelOps>(maxEntriesInCache,
            0.75F, false) {
        // The anonymous LinkedHashMap subclass is serializable like its parent, so it declares its
        // own version id.
        private static final long serialVersionUID = 1L;

        // LinkedHashMap calls this after each put, and returning true drops the eldest entry.
        // Because accessOrder is false, the eldest entry is the oldest insertion, not the least
        // recently read. Re-putting an existing trnId does not move it to the newest position.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, EntChannelOps> eldest) {
            // Reads the outer field when it is called, so a new limit applies from the next put
            // without rebuilding the map. The capacity hint passed to the constructor was taken
            // when the field still held 0.
            return size() > EntitlementProfileAdapterImpl.this.maxEntriesInCache;
        }
    };

    public String getPoolId() {
        return poolId;
    }

    /**
     * The data source registered with the connection pool on initialization.
     */
    @Autowired
    DataSource dataSource;

    /**
     * Lets the pool id be set without initialize. A later initialize overwrites it with the id
     * returned by the pool registration.
     */
    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    /**
     * Delegates to the config service on every call. The branches in addDBTimestamp,
     * getDBTimeQuery and setLevelDirtyRead compare the result case-insensitively against fixed
     * type names.
     */
    public String getDbType() {
        return datasourceConfigService.getDbType();
    }

    /**
     * Registers the data source with the connection pool, keeping the returned pool id,
     * and marks the adapter as initialized.
     *
     * @throws EntitlementException if there is an error connecting to the underlying database.
     */
    public void initialize() throws EntitlementException {

        // registerDataSource returns the id that every later DBUtil.getConnection and
        // returnConnection call uses. The database type passed with the data source comes from the
        // config service.
        poolId = ConnectionPool.registerDataSource(dataSource, getDbType());

        // Set only after the registration returns, so a registration that throws leaves the
        // adapter uninitialized, and each guarded method then throws code 1.
        initialized = true;
    }

    @Override
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member)
            throws EntitlementException {
        // Scopes the lookup with the member's own channel id. The null connection makes the
        // three-argument form borrow a pool connection and give it back when it is done.
        return getEntitlementProfileAsMember(member, member.getChannelId(), null);
    }

    @Override
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member, Connection con)
            throws EntitlementException {
        // Runs on the caller's connection. It is neither committed nor returned here; both stay
        // with the caller.
        return getEntitlementProfileAsMember(member, member.getChannelId(), con);
    }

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

        // The initialized check comes before any argument check, so before initialize every call
        // fails with code 1, whatever its arguments.
        if (!initialized)
        {
            throw new EntitlementException(
                    "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.",
                    1);
        }

        // Checked before a connection is borrowed. A missing member id raises code 5, not the
        // general 42.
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
            // A caller's connection is used as it is and left open. tookConn records that this
            // method borrowed the connection and must return it in finally.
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

            // A positive group id on the member narrows the query to that one mapping; zero or
            // less matches any non-'8' mapping of the member. Example: a member with group 105
            // gets AND eup.profile_ent_group_id = ? added and args [id, 105].
            if (member.getEntitlementGroupId() > 0)
            {
                sql = sql + " AND eup.profile_ent_group_id = ?";
                // The group id is autoboxed to Integer, so setArgs binds it with setInt while the
                // member id string goes through setString.
                args = new Object[]{member.getId(), member.getEntitlementGroupId()};
            }

            stmt = con.prepareStatement(sql);
            setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, sql);

            String profEntGroupId = null;
            // Only the first row is used. With no group filter and several mappings, the row
            // returned depends on the order in which the database returns rows.
            if (rs.next())
            {
                profEntGroupId = rs.getString("profile_ent_group_id");
            }
            else
            {
                // With no mapping the member comes back unchanged and is not flagged as using a
                // profile. The finally block still closes the statement and returns a borrowed
                // connection.
                return member;
            }

            // Reached only when a row exists. Callers tell the outcomes apart by the profile id or
            // group id that the steps below set.
            member.setUsingEntProfile(true);

            int status = rs.getInt("status");
            // The mapping status is stored on the member under the PFST key (STATUS_KEY) as text,
            // for example 1 becomes "1". getEntitlementProfile(member, con) reads it back to
            // decide whether the profile is active.
            member.set("PFST", Integer.toString(status));

            member.setEntitltmentProfileId(profEntGroupId);
            // The id is read as a string and parsed back to int, which overwrites any group id the
            // member carried. A non-numeric value would land in the generic catch as code 42.
            member.setEntitlementGroupId(Integer.parseInt(profEntGroupId));

        }
        catch (SQLException e)
        {
            // Each chained SQLException is logged at debug level only. The first exception in the
            // chain is the one wrapped with code 2.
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

            // SQLException is caught before Exception, so database errors get code 2 and
            // everything else, NumberFormatException from parsing included, gets code 42.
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
            // closeAll(stmt, rs) closes only the statement and result set. The connection is
            // handled separately and returned only when this method borrowed it.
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
            // Looks the member up with its own channel on a pool connection. The member passed in
            // is updated in place, so mProfile is that same instance.
            EntitlementGroupMember mProfile = getEntitlementProfileAsMember(member);

            if (mProfile.getEntProfileId() == null)
            {
                // Returns null instead of throwing when the member ends up with no profile id
                // after the lookup, which happens when no non-'8' mapping exists and none was set
                // before.
                return null;
            }

            // Builds a new bean from the looked-up member. Status and the active flag are not set
            // in this form; the connection overload sets them.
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
            // This form builds a profile even when the lookup finds no mapping. The bean then
            // carries whatever profile id and group id the member already held.
            EntitlementGroupMember mProfile = getEntitlementProfileAsMember(member, con);

            EntitlementProfile profile = new EntitlementProfile();

            profile.setMemberId(member.getId());
            profile.setProfileId(mProfile.getEntProfileId());
            profile.setChannelId(member.getChannelId());
            profile.setProfileIdValue(mProfile.getEntitlementGroupId());

            // The parent profile id is copied from the member's CC profile id only when one is
            // set; otherwise it keeps the bean's default.
            if (member.getCCProfileId() != null)
            {
                profile.setParentProfileId(member.getCCProfileId());
            }

            String stat = (String) mProfile.get("PFST");

            // The profile is active only when "PFST" holds status "1". A missing value or
            // any other text marks it inactive.
            if (stat != null && "1".equals(stat))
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
        // Every failure below is reported with this prefix. A borrowed connection is rolled back
        // before the exception is raised.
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
                // A borrowed connection is committed below only because this method took it. A
                // caller's connection keeps its transaction open for the caller to commit.
                con = DBUtil.getConnection(poolId, false,
                                           2);
                tookConn = true;
            }

            String sql = "UPDATE ent_user_profiles SET status=? WHERE profile_ent_group_id =?";

            stmt = con.prepareStatement(sql);
            // 1 = active, 2 = inactive
            stmt.setInt(1, activate ? 1 : 2);
            // The update matches every mapping row of the group, so all users of the profile
            // change status together.
            stmt.setInt(2, entGroupId);
            // Returns the number of mapping rows updated. 0 means no user is mapped to that group,
            // which is not an error.
            int rows = DBUtil.executeUpdate(stmt, sql);

            if (tookConn)
            {
                DBUtil.commit(con);
            }

            return rows;
        }
        catch (SQLException e)
        {
            // Rolls back only a borrowed connection. A caller's transaction is not rolled back
            // here, and the exception is left for the caller to handle.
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
        // A null member throws NullPointerException here, before the String overload reaches its
        // initialized check.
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
            // Joins profile info to the member's mappings and leaves out profiles of sub type '8'.
            // The member id is bound as a string.
            sql = "SELECT  epf.profile_ent_group_id,epf.profile_type,epf.profile_sub_type,epf.profile_scope,epf.description," +
                    "epf.profile_category,epf.status, epf.can_subscribe" +
                    " FROM ent_profile_info epf, ent_user_profiles eup" +
                    " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=?";

            stmt = con.prepareStatement(sql);
            Object[] args = new Object[]{memberId};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, sql);
            EntitlementProfile profile = null;

            // One bean per mapped profile. A member with no mapping gets an empty collection, not
            // null.
            while (rs.next())
            {
                profile = new EntitlementProfile();
                int profileId = rs.getInt("profile_ent_group_id");

                profile.setMemberId(memberId);
                profile.setProfileId(Integer.toString(profileId));

                profile.setProfileIdValue(profileId);

                // Any profile_type other than "C", null included, is treated as per channel.
                if ("C".equals(rs.getString("profile_type")))
                {
                    profile.setCrossChannel(true);
                }
                else
                {
                    profile.setPerChannel(true);
                }

                profile.setProfileSubType(rs.getString("profile_sub_type"));
                // profile_scope is stored as text and parsed. A null or non-numeric value ends the
                // whole read with code 42 and discards profiles already built.
                profile.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
                profile.setDescription(rs.getString("description"));
                profile.setProfileCategory(rs.getInt("profile_category"));
                int status = rs.getInt("status");
                profile.setStatus(Integer.toString(rs.getInt("status")));
                // Here only status 0 counts as inactive, and any other value such as 2 counts as
                // active. The PFST check in getEntitlementProfile(member, con) accepts only "1".
                if (status == 0)
                {
                    profile.setActive(false);
                }
                else
                {
                    profile.setActive(true);
                }
                // can_subscribe is read with getBoolean, so the driver's conversion applies; on
                // numeric columns 0 is false and other values are true.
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

        List<Integer> profileIds = new ArrayList<Integer>();

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);

            String sql;
            sql = "SELECT profile_ent_group_id" +
                    " FROM ent_user_profiles WHERE member_id=? and profile_sub_type != '8'";

            stmt = con.prepareStatement(sql);
            // The int directory id is bound as the (text) member_id parameter.
            Object[] args = new Object[]{String.valueOf(directoryId)};
            // The int directory id is bound through setArgs as a String, so it goes through
            // setString.
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, sql);

            // Ids come back in database order with duplicates kept. A member with no mapping gets
            // an empty list.
            while (rs.next())
            {
                int groupId = rs.getInt("profile_ent_group_id");
                profileIds.add(groupId);
            }
        }
        catch (SQLException e)
        {
            // SQL failures here log only the first exception of the chain, then raise code 2.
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

        EntitlementGroupMembers members = new EntitlementGroupMembers();

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);
            stmt = con.prepareStatement("SELECT member_id, status"
                                                + " FROM ent_user_profiles WHERE"
                                                + " profile_ent_group_id=?");
            // The profile id string is parsed before binding. Non-numeric input fails in the
            // generic catch with code 42, and null fails the same way.
            Object[] args = new Object[]{Integer.parseInt(profileEntGroupId)};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "SELECT member_id, status"
                    + " FROM ent_user_profiles WHERE"
                    + " profile_ent_group_id=?");
            EntitlementGroupMember member = null;

            // Each row becomes a member of type USER and sub type "1", flagged as using a profile
            // and carrying the parsed group id.
            while (rs.next())
            {
                member = new EntitlementGroupMember();
                member.setId(rs.getString("member_id"));
                member.setEntitlementGroupId(Integer.parseInt(profileEntGroupId));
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
        // Stays null when no mapping row matches, and the caller then receives null.
        EntitlementGroupMember member = null;

        try
        {
            con = DBUtil.getConnection(poolId, true,
                                       2);
            stmt = con.prepareStatement("SELECT member_id, status FROM"
                                                + " ent_user_profiles WHERE"
                                                + " profile_ent_group_id=?");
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
                // Reuses this method's connection, so no second connection is borrowed. The lookup
                // returns the same instance after setting its non-'8' profile group, if one
                // exists.
                member = getEntitlementProfileAsMember(member, con);
                // When no member qualifies, the loop ends with the last member read, not null.
                // That member has no group id set by the lookup.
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
            // Borrows through getUCReadConnectionIfSupported instead of getConnection. The finally
            // block still returns the connection to the pool.
            con = DBUtil.getUCReadConnectionIfSupported(poolId);
            stmt = con.prepareStatement(
                    "SELECT count(member_id) FROM ent_user_profiles WHERE" +
                            " profile_ent_group_id =?");
            Object[] args = new Object[]{Integer.parseInt(entProfileId)};
            setArgs(stmt, args);

            rs = DBUtil.executeQuery(stmt, "SELECT count(member_id) FROM" +
                    " ent_user_profiles WHERE profile_ent_group_id =?");

            // count always yields exactly one row, so the loop reads it once. It gives 0 when no
            // member maps to the profile.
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
        // con starts null, so this method borrows a pool connection on each call and returns it in
        // finally.
        boolean tookConn = false;
        EntitlementGroupMembers entitlementGroupMembers = new EntitlementGroupMembers();
        EntitlementGroupMember member;
        try
        {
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

            // Each member gets the group id both as an int and as its string form for the profile
            // id, and is typed USER with sub type "1".
            while (rs.next())
            {
                member = new EntitlementGroupMember();
                member.setEntitlementGroupId(entGroupId);
                member.setId(rs.getString("member_id"));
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

    /**
     * Looks up the mappings of several profile groups in one IN query. A null or empty list
     * returns an empty collection without running SQL, though a connection is still borrowed and
     * returned.
     */
    public EntitlementGroupMembers getProfileUsersByGroupIds(List<Integer> entGroupIds) throws EntitlementException{
        String method = "EntitlementProfileAdapter.getProfileUsersByGroupIds: ";


        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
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
            if (entGroupIds != null && !entGroupIds.isEmpty()) {
                Object[] args = new Object[entGroupIds.size()];
                StringBuffer ids = new StringBuffer();
                int i = 0;
                // Appends " ? ," for each id and " ?  )" for the last one. Three ids give " ? , ?
                // , ?  )" after the open parenthesis already in sql.
                while (i< entGroupIds.size()) {
                    if (i == entGroupIds.size() -1 ) {
                        ids.append(" ?  )");
                    } else {
                        ids.append(" ? ,");
                    }
                    // Ids are Integers, so setArgs binds them with setInt in list order. A null
                    // element is bound as a VARCHAR null.
                    args[i] = entGroupIds.get(i);
                    i++;
                }

                sql += ids.toString();

                stmt = con.prepareStatement( sql );


                setArgs( stmt, args );

                rs = DBUtil.executeQuery( stmt, sql );

                while( rs.next() ) {
                    member = new EntitlementGroupMember();
                    // The group id comes from each row, so members of different groups in the
                    // request are labelled with their own group.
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


        // Builds the profile bean from the member's id, profile id and channel. The public
        // overload then validates it and inserts the mapping.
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
        // The old profile must exist and have a positive id (code 3 otherwise); the new one
        // likewise, with code 40.
        if( oldProfile == null || oldProfile.getProfileIdValue() <= 0 )
            throw new EntitlementException( method + "Old Profile Group is null", 3 );


        if( profile == null || profile.getProfileIdValue() <= 0 )
            throw new EntitlementException( method + "Profile Group is null", 40 );

        if( profile.getMemberId() == null || oldProfile.getMemberId() == null )
            throw new EntitlementException( method + "Member Id is null", 5 );

        // Member ids are compared ignoring case, so "ABC" and "abc" count as the same member.
        // Different members raise code 3.
        if(!(profile.getMemberId().equalsIgnoreCase(oldProfile.getMemberId())))
            throw new EntitlementException( method + "Member and Old Profile Member donot match", 3 );

        // Same group on both sides means nothing changes: the method returns 0 without borrowing a
        // connection.
        if( profile.getProfileIdValue() == oldProfile.getProfileIdValue())
            return 0;

        int result = 0;
        Connection con = null;

        try
        {
            // The delete and the insert both run on this one connection before the single commit
            // below. Any failure calls rollback instead.
            con = DBUtil.getConnection( poolId, false, 2 );

            // Checked after the connection is borrowed. The NullPointerException reaches the
            // generic catch, which rolls back and raises code 42.
            if( profile.getProfileId() == null )
            {
                throw new NullPointerException( method );
            }

            EntitlementGroupMember entitlementGroupMember = new EntitlementGroupMember();
            entitlementGroupMember.setId(oldProfile.getMemberId());
            entitlementGroupMember.setEntitlementGroupId(oldProfile.getProfileIdValue());
            // Deletes only the row for this member and the old group. The member's other mappings
            // stay.
            removeEntitlementProfile(entitlementGroupMember, con);

            // The result returned to the caller is the insert's row count.
            result = setEntitlementProfile( profile, con );
            DBUtil.commit( con );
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
        logger.debug( method + result + " profiles updated." );
        return result;
    }

    /**
     * Deletes one member-to-group mapping on the caller's connection without committing or
     * returning it. The public overload and updateEntitlementProfile own the transaction.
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
            // The group id is autoboxed to Integer and bound with setInt; the member id is bound
            // with setString.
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
            // Runs the delete on a borrowed connection and commits it. Any failure rolls back, and
            // the connection is returned in finally.
            con = DBUtil.getConnection( poolId, false, 2 );
            result = removeEntitlementProfile(member, con);
            DBUtil.commit( con );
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
            // A failure to borrow is reported as code 2 with a fixed message. The original
            // exception is only logged.
            con = DBUtil.getConnection( poolId, false, 2 );
        }
        catch (Exception e)
        {
            logger.debug( method, e );
            throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
        }

        try
        {
            // Runs with commit false so that the commit and rollback here cover the delete. The
            // return value is the number of mapping rows removed.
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
            // Any failure that is not an EntitlementException, such as one from commit, is
            // reported as code 2.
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

        // A null member raises code 42 before the statement is prepared.
        if( member == null )
            throw new EntitlementException( method + "Member is null.", 42 );

        PreparedStatement stmt = null;
        int result = 0;

        try
        {
            stmt = con.prepareStatement( "DELETE FROM ent_user_profiles WHERE member_id =? and profile_ent_group_id in "
                    + "( SELECT  epf.profile_ent_group_id"
                    + " FROM ent_profile_info epf, ent_user_profiles eup"
                    + " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=? )" );
            // Profiles of sub type '8' are kept
            Object[] args =	{	member.getId(),	member.getId() };
            // Both placeholders take the same member id: one for the outer member_id and one
            // inside the subquery.
            setArgs( stmt, args );
            result = DBUtil.executeUpdate( stmt, "DELETE FROM ent_user_profiles WHERE member_id =? and profile_ent_group_id in "
                    + "( SELECT  epf.profile_ent_group_id"
                    + " FROM ent_profile_info epf, ent_user_profiles eup"
                    + " WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id = eup.profile_ent_group_id AND eup.member_id=? )" );

            // Commits only when asked. With commit false the delete stays pending in the caller's
            // transaction.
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
        // A null id raises code 42. A non-numeric one fails later in parseInt, also with code 42.
        if( profileId == null )
            throw new EntitlementException( method + "Null profile id.", 42 );

        Connection con = null;
        PreparedStatement stmt = null;
        int result = 0;

        try
        {
            con = DBUtil.getConnection( poolId, true, 2 );
            stmt = con.prepareStatement( "DELETE FROM ent_user_profiles WHERE profile_ent_group_id =?" );
            Object[] args =	{	Integer.parseInt( profileId )	};
            setArgs( stmt, args );
            // Returns the number of mappings removed. The profile row in ent_profile_info and its
            // feature links are left in place.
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
        // Delegates to the single-argument form, which validates the profile and inserts one
        // mapping row.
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

        // A missing profile id raises code 44. The member id is not checked, and a null member id
        // is bound as an SQL NULL.
        if( profile.getProfileId() == null )
        {
            throw new EntitlementException( method + "Invalid prfoile information passed.",
                    44 );
        }

        Connection con = null;

        try
        {
            con = DBUtil.getConnection( poolId, true, 2 );
            // Inserts one mapping on the borrowed connection, which the finally block returns; the
            // row count from the insert is discarded.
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
     * Inserts one active mapping (status 1) on the caller's connection and returns the row count.
     * It neither commits nor returns the connection.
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
            // One timestamp from DBUtil is used for the create, modified and activation dates, so
            // all three are equal on a new mapping.
            Timestamp today = DBUtil.getCurrentTimestamp();

            // The profile id is parsed to int. A non-numeric id ends in the generic catch with
            // code 42, and the error is logged at error level.
            Object[] args =	{	profile.getMemberId(), Integer.parseInt( profile.getProfileId() ),	today, today,
                    today, 1 };

            setArgs( stmt, args );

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
            // Borrowing failures become code 2 with only the fixed message; the cause is not
            // attached.
            con = DBUtil.getConnection( poolId, false, 2 );
        }
        catch (Exception e)
        {
            throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
        }

        try{
            // The inner call gets commit false. This method commits once afterwards and rolls back
            // on any failure.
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
            // Failures that are not EntitlementExceptions, such as a commit error, are reported as
            // code 2 with a message that has no method prefix.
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
        // Transaction id and operation type are required and raise code 42 when missing. The
        // member id is optional.
        if( entChannelOps.getTrnId() == null )
        {
            throw new EntitlementException( method + "Transaction ID null.",
                    42 );
        }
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

            // With a member id the delete is narrowed to that member's row. Without one it removes
            // every member's row for the transaction and type. Example: trnId T1, opType A, member
            // M give binds [T1, A, M].
            if( memberId != null ) {
                sql += " AND member_id=?";
            }

            stmt = con.prepareStatement( sql );


            // Arguments are filled in placeholder order: trn_id, op_type, then member_id when
            // present.
            Object[] args = null;

            // populate array with parameters
            if( memberId != null )
            {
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
            // The cache keys by trnId alone, so the entry is dropped whatever its operation type.
            // This happens after the delete, and after the commit when one is made. With commit
            // false the entry is dropped even if the caller later rolls back.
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
            // Borrowing failures become code 2 with the fixed message; the list is not checked
            // before this point.
            con = DBUtil.getConnection( poolId, false, 2 );
        }
        catch (Exception e)
        {
            throw  new EntitlementException( method + " Could not get a DB connection.", 2 );
        }

        try{
            // All deletes share this connection and are committed once. A failure rolls back every
            // delete of the list together.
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

    /**
     * Translate a transaction id and operation type to a specific channel id
     *
     * @param memberId  - Member ID
     * @param trnId     - Transaction ID
     * @param opType    - operation type
     * @return the channel information for the tranasaction.
     * @throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException Entitlement exception.
     */
    @Override
    public EntChannelOps getChannelIdForTrn(String memberId, String trnId, String opType) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        EntChannelOps entChannelOps = null;

        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            // Borrows a connection and passes commit false to the lookup. The commit afterwards
            // ends the read's transaction before the connection goes back.
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            // Uses the cache when it is on, so the result may come from memory without touching
            // the connection.
            entChannelOps = getChannelIdForTrn(memberId, trnId, opType, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }

        return entChannelOps;
    }


    /**
     * Update Channel information for a batch id.
     *
     * @param entChannelOps - ChannelOperations object with Batch id and new Channel ID
     * @return number of rows updated
     * @throws EntitlementException exception
     */
    @Override
    public int updatechannelInfoForBatch(EntChannelOps entChannelOps) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        int result = 0;
        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {

            // Commit false inside, so the batch update and this method's commit form one
            // transaction.
            result = updatechannelInfoForBatch(entChannelOps, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }

        return result;
    }

    /**
     * Delete the channel information of each of the given transactions.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOpsList - Channel Operations to delete
     * @param con               - Database connection
     * @param commit            - commit the deletes
     * @throws EntitlementException
     */
    @Override
    public void deleteChannelInfoForTrns(List<EntChannelOps> entChannelOpsList, Connection con, boolean commit) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // A null or empty list raises code 42 instead of being treated as nothing to do.
        if (entChannelOpsList == null || entChannelOpsList.isEmpty()) {
            throw new EntitlementException(method + "Transaction IDs null.", 42);
        }

        PreparedStatement stmt = null;

        try {
            for (EntChannelOps entChannelOps : entChannelOpsList) {
                // Each element gets the caller's commit flag. With commit true every delete
                // commits on its own, so a later failure rolls back only the current element and
                // earlier ones stay deleted.
                deleteChannelInfoForTrn(entChannelOps, con, commit);
            }
        }
        catch (EntitlementException e) {
            // rollback
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw e;
        }
        catch (Exception e) {
            // rollback
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }


    /**
     * Update entitlements information for a transaction id and operation id.
     * Use the default DB connection and commit on success.
     *
     * @param entChannelOps - Channel Operations
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";
        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            // Borrowing failures become code 2 before any argument is checked.
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            // oldTrnId may be null; the inner method then finds the row by the new trnId.
            int result = updateChannelInfoForTrn(entChannelOps, oldTrnId, con, false);

            // commit
            DBUtil.commit(con);
            return result;
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }
    }

    /**
     * Update entitlements information for a transaction id and operation id.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOps - Channel Operations
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(EntChannelOps entChannelOps, String oldTrnId, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // Member id, transaction id, operation type and modified channel are all required. Each
        // missing one raises code 42 before any SQL runs.
        if (entChannelOps.getMemberId() == null) {
            // "Member ID null"
            throw new EntitlementException(method + "Member ID null.", 42);
        }

        if (entChannelOps.getTrnId() == null || entChannelOps.getOpType() == null) {
            // "Transaction Id or opType cannot be null."
            throw new EntitlementException(method + "Transaction Id or opType cannot be null.", 42);
        }

        if (entChannelOps.getChannelIDMod() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;
        int result = 0;

        try {
            String trnId = entChannelOps.getTrnId();
            String opType = entChannelOps.getOpType();
            String channelId = entChannelOps.getChannelIDMod();
            String memberId = entChannelOps.getMemberId();
            int groupId = entChannelOps.getChannelGroupIdMod();
            // Without an old id the row is found by the new trnId, so trn_id is rewritten to its
            // own value. Example: old T1 and new T2 give WHERE trn_id='T1' with SET trn_id='T2'.
            if (oldTrnId == null) {
                oldTrnId = trnId;
            }

            StringBuffer sqlBuf = new StringBuffer(
                    "UPDATE ent_channel_ops SET member_id=?, trn_id=?, channel_id_mod=?, channel_group_id_mod=?, last_update=");
            // addDBTimestamp appends the database's own current-time function, so last_update
            // follows the server clock, not the JVM's. An unrecognised database type throws inside
            // it, and the generic catch rewraps that as code 42.
            String sql = addDBTimestamp(sqlBuf).append(" WHERE trn_id=? AND op_type=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            // Binds in placeholder order: member_id, trn_id, channel_id_mod, channel_group_id_mod
            // for SET, then the old trn_id and op_type for WHERE.
            Object[] args = {memberId.toString(), trnId.toString(), channelId.toString(), Integer.valueOf(groupId), oldTrnId.toString(), opType.toString()};
            setArgs(stmt, args);

            // result is the number of matched rows. 0 means no row had that old trnId and
            // operation type, which is not treated as an error.
            result = DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }

            // The cache is changed only after executeUpdate and any commit succeed, so a failed
            // update leaves the cache as it was. The entries under the old and the new trnId are
            // dropped (the caller's object lacks the initial channel), so the next read reloads the row.
            if (_entChannelOpsCacheOn) {
                entChannelOpsCache.remove(oldTrnId);
                entChannelOpsCache.remove(trnId);
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
        logger.debug(method + result + " rows updated.");
        return result;
    }

    /**
     * Move all channel operations from one channel group to another.
     * Call with a DB connection, or null to use one from the pool.  Commit if the commit parameter is true.
     *
     * @param oldGroupId - Old channel group ID
     * @param newGroupId - New channel group ID
     * @param con        - Database connection
     * @param commit     - commit the updates
     * @return number of rows updated
     * @throws EntitlementException
     */
    @Override
    public int updateChannelInfoForTrn(String oldGroupId, String newGroupId, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updateChannelInfoForTrn: ";
        boolean newConn = false;

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // Both group ids are required and raise code 42 when missing. Non-numeric values fail
        // later in parseInt, also with code 42.
        if (oldGroupId == null || newGroupId == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;

        // Only a null connection makes this method borrow one. newConn then makes sure the finally
        // block returns it.
        if (con == null) {
            // Get a DB connection from the connection pool
            try {
                con = DBUtil.getConnection(poolId, false, 2);
                newConn = true;
            }
            catch (Exception e) {
                // "Could not get a DB connection"
                throw new EntitlementException(method + " Could not get a DB connection.", 2);
            }
        }
        int result = 0;
        try {
            StringBuffer sqlBuf = new StringBuffer("UPDATE ent_channel_ops SET channel_group_id_mod=?, last_update=");
            // Moves every row whose modified group equals the old id to the new id and stamps
            // last_update with database time. channel_group_id_init is left untouched.
            String sql = addDBTimestamp(sqlBuf).append(" where channel_group_id_mod=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            // Both ids are parsed to int. Non-numeric input ends in the generic catch with code
            // 42.
            Object[] args = {Integer.parseInt(newGroupId), Integer.parseInt(oldGroupId)};
            setArgs(stmt, args);

            result = DBUtil.executeUpdate(stmt, sql);

            // When rows moved, every row now in the new group is re-read on the same connection
            // and put in the cache by trnId, including rows that were already there, before any
            // commit. With commit false the cache then holds uncommitted values.
            if (_entChannelOpsCacheOn && result > 0) {
                List<EntChannelOps> listEntChannelOps = getEntChannelOpsByChannelId(con, newGroupId);
                for (EntChannelOps ent : listEntChannelOps) {
                    entChannelOpsCache.put(ent.getTrnId(), ent);
                }
            }

            if (commit) {
                DBUtil.commit(con);
            }

        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
            if (newConn) {
                DBUtil.returnConnection(poolId, con);
            }
        }
        logger.debug(method + result + " rows updated.");
        return result;
    }

    /**
     * Lists every channel operation whose modified channel group equals the given id, borrowing a
     * pool connection when con is null. Each row maps all nine columns onto a new bean; no match
     * gives an empty list.
     */
    public List<EntChannelOps> getEntChannelOpsByChannelId(Connection con, String channelGroupIdMod)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getEntChannelOpsByChannelId: ";
        boolean newConn = false;

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        if (channelGroupIdMod == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID is null.", 42);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        EntChannelOps entChannelOps = null;
        List<EntChannelOps> listEntChannelOps = new ArrayList<EntChannelOps>();

        try {
            if (con == null) {
                // Get a DB connection from the connection pool
                try {
                    con = DBUtil.getConnection(poolId, false, 2);
                    newConn = true;
                }
                catch (Exception e) {
                    // "Could not get a DB connection"
                    throw new EntitlementException(method + " Could not get a DB connection.",
                            2);
                }
            }

            stmt = con
                    .prepareStatement("SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE channel_group_id_mod=?");

            // The id string is parsed to int. Non-numeric input raises code 42 from the generic
            // catch.
            Object[] args = {Integer.parseInt(channelGroupIdMod)};
            setArgs(stmt, args);

            rs = DBUtil
                    .executeQuery(
                            stmt,
                            "SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE channel_group_id_mod=?");

            while (rs.next()) {
                entChannelOps = new EntChannelOps();
                entChannelOps.setMemberId(rs.getString("member_id"));
                entChannelOps.setTrnId(rs.getString("trn_id"));
                entChannelOps.setOpType(rs.getString("op_type"));
                entChannelOps.setChannelIDInit(rs.getString("channel_id_init"));
                entChannelOps.setChannelIDMod(rs.getString("channel_id_mod"));
                entChannelOps.setLastUpdate(rs.getTimestamp("last_update"));
                entChannelOps.setBatchId(rs.getString("batch_id"));
                entChannelOps.setChannelGroupIdInit(rs.getInt("channel_group_id_init"));
                entChannelOps.setChannelGroupIdMod(rs.getInt("channel_group_id_mod"));
                listEntChannelOps.add(entChannelOps);
            }
        }
        catch (SQLException e) {
            // log all exceptions at debug level
            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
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
            if (newConn) {
                DBUtil.returnConnection(poolId, con);
            }
        }

        return listEntChannelOps;
    }


    /**
     * Update Channel information for a batch id.
     *
     * @param entChannelOps - ChannelOperations object with Batch id and new Channel ID
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @return number of rows updated
     * @throws EntitlementException - Thrown if an error occurs in this method.
     */
    @Override
    public int updatechannelInfoForBatch(EntChannelOps entChannelOps, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.updatechannelInfoForBatch: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // Batch id, operation type and modified channel are required; each missing one raises code
        // 42. No transaction id is needed because the update selects by batch.
        if (entChannelOps.getBatchId() == null) {
            // "Batch ID null."
            throw new EntitlementException(method + "Batch ID null.", 42);
        }

        if (entChannelOps.getOpType() == null) {
            // "Transaction Id or opType cannot be null."
            throw new EntitlementException(method + "Transaction Id or opType cannot be null.", 42);
        }

        if (entChannelOps.getChannelIDMod() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        PreparedStatement stmt = null;
        int result = 0;

        try {
            String batchId = entChannelOps.getBatchId();
            String channelId = entChannelOps.getChannelIDMod();
            String opType = entChannelOps.getOpType();
            int groupId = entChannelOps.getChannelGroupIdMod();

            StringBuffer sqlBuf = new StringBuffer(
                    "UPDATE ent_channel_ops SET channel_id_mod=?, channel_group_id_mod=?, last_update=");
            // Matches by batch_id and op_type, so every transaction in the batch with that
            // operation type gets the same modified channel and group, and a database timestamp.
            String sql = addDBTimestamp(sqlBuf).append("  WHERE batch_id=? AND op_type=?").toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);
            stmt = con.prepareStatement(sql);
            Object[] args = {channelId.toString(), Integer.valueOf(groupId), batchId.toString(), opType.toString()};
            setArgs(stmt, args);

            result = DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }
            // Cached operations are dropped so the next read sees the new channel (entries read
            // from the table carry no batch id to pick those of the batch by).
            if (_entChannelOpsCacheOn && result > 0) {
                entChannelOpsCache.clear();
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
        logger.debug(method + result + " rows updated.");
        return result;
    }

    /**
     * Add entitlements information for a transaction id and operation id.
     * Use the default DB connection and commit on success.
     *
     * @param entChannelOps - Channel Operations
     * @throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException
     *          Entitlement exception.
     */
    @Override
    public void addChannelInfoForTrn(EntChannelOps entChannelOps) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        Connection con = null;

        // Get a DB connection from the connection pool
        try {
            // Checks initialized itself before borrowing, so an uninitialized adapter raises code
            // 1 without taking a connection.
            con = DBUtil.getConnection(poolId, false, 2);
        }
        catch (Exception e) {
            // "Could not get a DB connection"
            throw new EntitlementException(method + " Could not get a DB connection.", 2);
        }

        try {
            // Commit false inside, so the insert is committed here and rolled back here on
            // failure.
            addChannelInfoForTrn(entChannelOps, con, false);

            // commit
            DBUtil.commit(con);
        }
        catch (EntitlementException ee) {
            // rollback
            DBUtil.rollback(con);
            throw ee;
        }
        catch (Exception e) {
            // rollback
            DBUtil.rollback(con);
            throw new EntitlementException("Error in committing transaction.", 2);
        }
        finally {
            DBUtil.returnConnection(poolId, con);
        }
    }


    /**
     * Add entitlements information for a transaction id and operation id.
     * Call with a DB connection.  Commit if the commit parameter is true.
     *
     * @param entChannelOps - Channel Operations
     * @param con           - Database connection
     * @param commit        - commit the updates
     * @throws EntitlementException
     */
    @Override
    public void addChannelInfoForTrn(EntChannelOps entChannelOps, Connection con, boolean commit)
            throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addChannelInfoForTrn: ";

        if (!initialized) {
            // "com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized."
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }

        // insert

        // member_id: String
        if (entChannelOps.getMemberId() == null) {
            // "Member ID null."
            throw new EntitlementException(method + "Member ID null.", 42);
        }

        // trn_id: String
        if (entChannelOps.getTrnId() == null) {
            // "Transaction ID null."
            throw new EntitlementException(method + "Transaction ID null.", 42);
        }

        // op_type: String
        if (entChannelOps.getOpType() == null) {
            // "Operation type null."
            throw new EntitlementException(method + "Operation type null.", 42);
        }

        // channel_id_init: String
        if (entChannelOps.getChannelIDInit() == null) {
            // "Channel ID null."
            throw new EntitlementException(method + "Channel ID null.", 42);
        }

        // A null connection is rejected with code 42 instead of being replaced by a borrowed one.
        if (con == null) {
            // "DB connection is null."
            throw new EntitlementException(method + "DB connection is null.", 42);
        }

        PreparedStatement stmt = null;

        try {
            String memberId = entChannelOps.getMemberId();
            String trnId = entChannelOps.getTrnId();
            String opType = entChannelOps.getOpType();
            String channelId = entChannelOps.getChannelIDInit();
            String batchId = entChannelOps.getBatchId();
            // The initial group id is read as an int from the bean and, like the channel, written
            // to both the init and mod columns.
            int groupId = entChannelOps.getChannelGroupIdInit();

            StringBuffer sqlBuf = new StringBuffer(
                    "INSERT INTO ent_channel_ops (member_id, trn_id, op_type, channel_id_init, channel_id_mod, channel_group_id_init, channel_group_id_mod, batch_id, last_update) VALUES (?,?,?,?,?,?,?,?,");
            // The time function closes the VALUES list: eight placeholders, then the database's
            // current-time call and ')'.
            addDBTimestamp(sqlBuf).append(')');
            String sql = sqlBuf.toString();
            sqlBuf = null;

            DebugLog.log(Level.FINER, sql);

            stmt = con.prepareStatement(sql);
            // Seven values fill placeholders 1 to 7. The initial channel and group go into both
            // the init and mod columns, so a new row starts unmodified. Placeholder 8, batch_id,
            // is bound separately below.
            Object[] args = {memberId.toString(), trnId.toString(), opType.toString(), channelId.toString(), channelId.toString(), Integer.valueOf(groupId), Integer.valueOf(groupId)};
            setArgs(stmt, args);
            // The batch id is optional; null is bound explicitly as a VARCHAR null.
            if (batchId == null) {
                stmt.setNull(8, java.sql.Types.VARCHAR);
            }
            else {
                stmt.setString(8, batchId.toString());
            }

            DBUtil.executeUpdate(stmt, sql);

            if (commit) {
                DBUtil.commit(con);
            }

            // The cache gets the caller's object under its trnId only after the insert and any
            // commit succeed, with the modified channel and group as written to the row.
            if (_entChannelOpsCacheOn) {
                entChannelOps.setChannelIDMod(channelId);
                entChannelOps.setChannelGroupIdMod(groupId);
                entChannelOpsCache.put(trnId, entChannelOps);
            }
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            // log all exceptions at debug level

            if (logger.isDebugEnabled()) {
                SQLException e1 = e;
                while (e1 != null) {
                    logger.debug(method, e1);
                    e1 = e1.getNextException();
                }
            }

            throw new EntitlementException(e, method, 2);
        }
        catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            logger.debug(method, e);
            throw new EntitlementException(e, method, 42);
        }
        finally {
            DBUtil.closeStatement(stmt);
            stmt = null;
        }
    }

    /**
     * Gets the entitlement channel operation information based on Internal User Operation ID.
     *
     * @param member
     *             Entitlement group member requesting the information. If null,
     *             an EntitlementException is thrown.
     * @param trnId
     *             Internal Transaction ID. If null, an EntitlementException is thrown.
     * @param opType
     *             Defines how to interpret the Transaction ID.
     * @return EntChannelOps Containing the channel information found for the
     *             specified transaction id.
     * @throws EntitlementException If there is a database error.
     */

    @Override
    public EntChannelOps getChannelIdForTrn(final EntitlementGroupMember member, final String trnId, final String opType) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        EntChannelOps entChannelOps = null;
        Connection con = null;
        try {
            // setLevelDirtyRead asks for read-uncommitted isolation unless the database type is
            // ASE or MSSQL:THIN, so this read can see rows of transactions that have not committed
            // yet.
            con = DBUtil.getConnection(this.poolId, true, 2);
            this.setLevelDirtyRead(con);
        }
        catch (Exception e) {
            this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn:  Could not get a DB connection.", e);
            throw new EntitlementException(e, "EntitlementProfileAdapter.getChannelIdForTrn: ", 2);
        }
        try {
            // commit false: nothing is committed before the connection goes back to the pool.
            entChannelOps = this.getChannelIdForTrn(member, trnId, opType, con, false);
        }
        catch (EntitlementException e2) {
            throw e2;
        }
        finally {
            DBUtil.returnConnection(this.poolId, con);
        }
        return entChannelOps;
    }

    /**
     * Get the channelId if a user operation id is passed in.
     *
     * @param member
     *             Entitlement group member requesting the information. If null,
     *             an EntitlementException is thrown.
     * @param trnId
     *             Internal Transaction ID. If null, an EntitlementException is thrown.
     * @param opType
     *             Defines how to interpret the Transaction ID.
     * @param con
     *             Database connection to use.  If null, an EntitlementException is thrown.
     * @param commit
     *             True if the transaction should be committed within the method
     * @return EntChannelOps Containing the channel information found for the
     *             specified transaction id.
     * @throws EntitlementException If there is a database error.
     */
    @Override
    public EntChannelOps getChannelIdForTrn(final EntitlementGroupMember member, final String trnId, final String opType, final Connection con, final boolean commit) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        // A null member raises code 42. Otherwise the member's id is handed to the String form
        // with the same connection and commit flag.
        if (member == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: Member is null.", 42);
        }
        EntChannelOps entChannelOps = this.getChannelIdForTrn(member.getId(), trnId, opType, con, commit);
        return entChannelOps;
    }

    @Override
    public EntChannelOps getChannelIdForTrn(String memberId, final String trnId, final String opType, final Connection con, final boolean commit) throws EntitlementException {
        String method = "EntitlementProfileAdapter.getChannelIdForTrn: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        // trnId and the connection are required and raise code 42 when missing. opType may be
        // null, but a null opType never matches a cache entry.
        if (trnId == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: Transaction ID is null.", 42);
        }
        if (con == null) {
            throw new EntitlementException("EntitlementProfileAdapter.getChannelIdForTrn: DB connection is null.", 42);
        }
        boolean isFetchFromDB = true; //indicate if need to fetch from db
        EntChannelOps entChannelOps = null;
        // The cache is consulted only when it is switched on and not empty; an empty cache goes
        // straight to the database.
        if (this._entChannelOpsCacheOn && this.entChannelOpsCache != null && !this.entChannelOpsCache.isEmpty()) {
            entChannelOps = this.entChannelOpsCache.get(trnId);
            // The cache holds one operation per transaction id: another operation type is read
            // from the database.
            if (entChannelOps != null && opType != null && opType.equals(entChannelOps.getOpType())) {
                isFetchFromDB = false;
            }
        }
        // On a miss a new bean is created before the query, so a transaction with no row returns
        // an empty EntChannelOps instead of null.
        if (isFetchFromDB) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            entChannelOps = new EntChannelOps();
            try {
                String qry = "SELECT member_id, trn_id, op_type, channel_id_init, channel_id_mod, batch_id, last_update, channel_group_id_init, channel_group_id_mod FROM ent_channel_ops WHERE trn_id=? AND op_type=?";
                stmt = con.prepareStatement(qry);
                final Object[] args = { trnId, opType };
                this.setArgs(stmt, args);
                rs = DBUtil.executeQuery(stmt, qry);
                if (rs.next()) {
                    final String memId = rs.getString("member_id");
                    entChannelOps.setMemberId(memId);
                    // trnId and opType on the bean are copied from the arguments, not from the
                    // row.
                    entChannelOps.setTrnId(trnId);
                    entChannelOps.setOpType(opType);
                    final String channelIDInit = rs.getString("channel_id_init");
                    entChannelOps.setChannelIDInit(channelIDInit);
                    final String channelIDMod = rs.getString("channel_id_mod");
                    entChannelOps.setChannelIDMod(channelIDMod);
                    entChannelOps.setChannelGroupIdInit(rs.getInt("channel_group_id_init"));
                    entChannelOps.setChannelGroupIdMod(rs.getInt("channel_group_id_mod"));
                    // Only rows that are found are cached, under trnId. This replaces any entry
                    // cached for another operation type of the same transaction.
                    if (this._entChannelOpsCacheOn) {
                        this.entChannelOpsCache.put(trnId, entChannelOps);
                    }
                }
                // Commits only when asked, even though the statement is a read, so the caller's
                // transaction can be ended here.
                if (commit) {
                    DBUtil.commit(con);
                }
            }
            catch (SQLException e2) {
                if (commit) {
                    DBUtil.rollback(con);
                }
                if (this.logger.isDebugEnabled()) {
                    for (SQLException se = e2; se != null; se = se.getNextException()) {
                        this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn: ", se);
                    }
                }
                throw new EntitlementException(e2, "EntitlementProfileAdapter.getChannelIdForTrn: ", 2);
            }
            catch (Exception e3) {
                if (commit) {
                    DBUtil.rollback(con);
                }
                this.logger.debug("EntitlementProfileAdapter.getChannelIdForTrn: ", e3);
                throw new EntitlementException(e3, "EntitlementProfileAdapter.getChannelIdForTrn: ", 42);
            }
            finally {
                DBUtil.closeAll(stmt, rs);
            }
        }
        return entChannelOps;
    }

    /**
     * Deletes old entries on Ent_channel_ops table.
     *
     * @param period In milliseconds, remove all data older than now - period
     * @return number of rows deleted
     * @throws EntitlementException on error
     */
    @Override
    public int cleanUpChannelTrnInfo(final long period) throws EntitlementException {
        String method = "EntitlementProfileAdapter.cleanUp: ";
        Connection con = null;
        try {
            con = DBUtil.getConnection(this.poolId, true, 2);
            // Except on ASE and MSSQL:THIN, read-uncommitted isolation (JDBC level 1) is set when
            // the driver supports it, by the same rule as setLevelDirtyRead.
            if (!"ASE".equalsIgnoreCase(this.getDbType()) && !"MSSQL:THIN".equalsIgnoreCase(this.getDbType())) {
                final DatabaseMetaData metaData = con.getMetaData();
                if (metaData.supportsTransactionIsolationLevel(1)) {
                    con.setTransactionIsolation(1);
                }
            }
        }
        catch (Exception e) {
            this.logger.debug("EntitlementProfileAdapter.cleanUp:  Unable to get DB connection.", e);
            // Any failure while borrowing or setting isolation raises code 2. The cause is only
            // logged.
            throw new EntitlementException("EntitlementProfileAdapter.cleanUp: ", 2);
        }
        try {
            return this.cleanUpChannelTrnInfo(period, con, false);
        }
        finally {
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Deletes old entries on Ent_channel_ops table.
     * @param period In milliseconds, remove all data older than now - period
     * @param con DB connection to use.
     * @param commit True if changes should be committed within the method
     * @return number of rows deleted
     * @throws EntitlementException on error
     */
    @Override
    public int cleanUpChannelTrnInfo(long period, final Connection con, final boolean commit) throws EntitlementException {
        String method = "EntitlementProfileAdapter.cleanUp: ";
        // A negative period is clamped to 0, which deletes every row last updated before the
        // database's current time.
        if (period < 0L) {
            period = 0L;
        }
        PreparedStatement stmt = null;
        int result = 0;
        try {
            // Now is read from the database clock, the same clock addDBTimestamp writes into
            // last_update. Example: now 10:00:00.000 and period 3600000 give a cut-off of
            // 09:00:00.000, and rows stamped earlier are deleted.
            final long now = this.getDBTimestamp(con).getTime();
            final Timestamp past = new Timestamp(now - period);
            stmt = DBUtil.prepareStatement(con, "DELETE FROM ent_channel_ops WHERE last_update < ?");
            stmt.setTimestamp(1, past);
            result = DBUtil.executeUpdate(stmt, "DELETE FROM ent_channel_ops WHERE last_update < ?");
            if (commit) {
                DBUtil.commit(con);
            }
            // The whole cache is cleared because the deleted transaction ids are not known here.
            // Nothing is cleared when no row went.
            if (_entChannelOpsCacheOn && result > 0) {
                entChannelOpsCache.clear();
            }
            return result;
        }
        catch (SQLException e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.cleanUp: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.cleanUp: ", 2);
        }
        catch (Exception e2) {
            if (commit) {
                DBUtil.rollback(con);
            }
            this.logger.debug("EntitlementProfileAdapter.cleanUp: ", e2);
            // Non-SQL failures here, including the EntitlementException from getDBTimestamp on an
            // unknown database type, are also reported as code 2.
            throw new EntitlementException(e2, "EntitlementProfileAdapter.cleanUp: ", 2);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }

    /**
     * Add parameters to prepared statement.  Parameters must be of type String, Integer, Timestamp or Boolean.
     * @param stmt     Statement to add argument.  Should not be null or
     *                 NullPointerException will be thrown.
     * @param args     Array of arguments to add.  Must not be null.
     *                 Individual elements in array may be null.
     * @return The PreparedStatement with all the arguments set.
     * @throws SQLException             If error in SQL.
     * @throws NullPointerException     If the argument array is null.
     * @throws IllegalArgumentException If argument is different from "String, Integer, Timestamp or Boolean".
     */
    private PreparedStatement setArgs(final PreparedStatement stmt, final Object[] args) throws SQLException, NullPointerException, IllegalArgumentException {
        final String method = "EntitlementProfileAdapter.setArgs: ";
        if (args == null) {
            throw new NullPointerException("EntitlementProfileAdapter.setArgs: Null argument array.");
        }
        // idx starts at 0 and is incremented before each bind, because JDBC parameter indexes are
        // 1-based: argument i binds to parameter i+1.
        int idx = 0;
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == null) {
                ++idx;
                // 12 is java.sql.Types.VARCHAR, so every null is bound as a string-typed null
                // whatever the column type is.
                stmt.setNull(idx, 12);
            }
            else if (args[i] instanceof String) {
                ++idx;
                stmt.setString(idx, (String)args[i]);
            }
            else if (args[i] instanceof Integer) {
                ++idx;
                stmt.setInt(idx, (Integer)args[i]);
            }
            else if (args[i] instanceof Timestamp) {
                ++idx;
                stmt.setTimestamp(idx, (Timestamp)args[i]);
            }
            else {
                // Booleans bind with setBoolean. Any other type, for example Long or
                // java.util.Date, throws IllegalArgumentException, and later arguments stay
                // unbound.
                if (!(args[i] instanceof Boolean)) {
                    throw new IllegalArgumentException("EntitlementProfileAdapter.setArgs: Unrecognized type passed in: " + args[i].getClass());
                }
                ++idx;
                stmt.setBoolean(idx, (Boolean)args[i]);
            }
        }
        return stmt;
    }

    /**
     * Append the correct sql statement for the database requesting the current
     * database time.
     *
     * @param sql StringBuffer containing SQL Statement.  Must not be null
     *             or NullPointerException will be thrown.
     * @return StringBuffer containing SQL Statement now containing SQL for
     *             function to get the current date on a database
     * @throws EntitlementException if the database is not supported
     */

    private StringBuffer addDBTimestamp(final StringBuffer sql) throws EntitlementException {
        // getDbType is read again for each comparison, and names match ignoring case, so
        // "oracle:thin" also selects systimestamp.
        if (this.getDbType().equalsIgnoreCase("ORACLE:THIN") || this.getDbType().equalsIgnoreCase("ORACLE:OCI8")) {
            sql.append("systimestamp");
        }
        else if (this.getDbType().equalsIgnoreCase("DB2:APP") || this.getDbType().equalsIgnoreCase("DB2:UN2") || this.getDbType().equalsIgnoreCase("DB2:NET") || this.getDbType().equalsIgnoreCase("DB2:AS390")) {
            sql.append("current timestamp");
        }
        else if (this.getDbType().equalsIgnoreCase("ASE") || this.getDbType().equalsIgnoreCase("MSSQL:THIN")) {
            sql.append("getdate()");
        }
        else if (this.getDbType().equalsIgnoreCase("POSTGRESQL")) {
            sql.append("now()");
        }
        else {
            // HANA is the last accepted type. Anything else throws code 33 and leaves the buffer
            // unchanged.
            if (!this.getDbType().equalsIgnoreCase("HANA")) {
                throw new EntitlementException(33);
            }
            sql.append("current_timestamp");
        }
        return sql;
    }

    /**
     * Get the database specific SQL for a query to get the
     * database timestamp.
     *
     * @return String the SQL to execute to get the database timestamp
     * @throws EntitlementException if the database is unknown or invalid
     */
    @Override
    public String getDBTimeQuery() throws EntitlementException {
        // Same type mapping as addDBTimestamp, but it returns a complete select for the type
        // instead of appending a function to an existing statement.
        String qry;
        if (this.getDbType().equalsIgnoreCase("ORACLE:THIN") || this.getDbType().equalsIgnoreCase("ORACLE:OCI8")) {
            qry = "select systimestamp from dual";
        }
        else if (this.getDbType().equalsIgnoreCase("DB2:APP") || this.getDbType().equalsIgnoreCase("DB2:UN2") || this.getDbType().equalsIgnoreCase("DB2:NET") || this.getDbType().equalsIgnoreCase("DB2:AS390")) {
            qry = "select current timestamp from sysibm.sysdummy1";
        }
        else if (this.getDbType().equalsIgnoreCase("ASE") || this.getDbType().equalsIgnoreCase("MSSQL:THIN")) {
            qry = "select getdate()";
        }
        else if (this.getDbType().equalsIgnoreCase("POSTGRESQL")) {
            qry = "select now()";
        }
        else {
            if (!this.getDbType().equalsIgnoreCase("HANA")) {
                throw new EntitlementException(33);
            }
            qry = "select current_timestamp from dummy";
        }
        return qry;
    }

    /**
     * Get the database timestamp given a database connection.
     *
     * @param con The Database connection object to use to determine
     *             the database time from.
     * @return java.sql.Timestamp The current database server timestamp
     * @throws EntitlementException If the database time can not be obtained
     * @throws SQLException         If errors occur
     * @throws Exception            If errors occur
     */
    @Override
    public Timestamp getDBTimestamp(final Connection con) throws EntitlementException, SQLException, Exception {
        PreparedStatement stmt = null;
        try {
            // The query is prepared on the caller's connection. getDatabaseTime runs it, and the
            // statement is closed in finally whether or not a time came back.
            final String sql = this.getDBTimeQuery();
            stmt = DBUtil.prepareStatement(con, sql);
            return this.getDatabaseTime(con, stmt);
        }
        finally {
            DBUtil.closeStatement(stmt);
        }
    }

    /**
     * Execute the given database time query and return its result.
     *
     * @param con  SQL Connection to use.
     * @param stmt Statement holding the database time query
     * @return the timestamp read from the first row
     * @throws EntitlementException if the database timestamp can not be obtained
     */
    @Override
    public Timestamp getDatabaseTime(final Connection con, final PreparedStatement stmt) throws EntitlementException {
        ResultSet rs = null;
        try {
            rs = DBUtil.executeQuery(stmt, "");
            // Only the first column of the first row is read, as a java.sql.Timestamp.
            if (rs.next()) {
                return rs.getTimestamp(1);
            }
        }
        catch (Exception e) {
            // Any failure while running or reading is wrapped with code 2. The result set is
            // closed either way.
            throw new EntitlementException(2, e);
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
        // Reached only when the query returns no row; raises code 33.
        throw new EntitlementException(33);
    }

    /**
     * Asks for read-uncommitted isolation (JDBC level 1) on the connection unless the type is ASE
     * or MSSQL:THIN or the driver does not support the level. Returns whether the level was set.
     */
    private boolean setLevelDirtyRead(final Connection con) throws SQLException {
        if (!"ASE".equalsIgnoreCase(this.getDbType()) && !"MSSQL:THIN".equalsIgnoreCase(this.getDbType())) {
            final DatabaseMetaData metaData = con.getMetaData();
            if (metaData.supportsTransactionIsolationLevel(1)) {
                con.setTransactionIsolation(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a profile into the database.  This does not add any attached
     * segments or operations.  Only the profile is added to the database.
     *
     * @param profile An EntitlementProfile containing the necessary
     *                information to add a profile into the system.
     * @throws EntitlementException If there is a database error.
     */
    @Override
    public void addEntitlementProfile(final EntitlementProfile profile) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.addEntitlementProfile: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        if (profile == null) {
            throw new EntitlementException("EntitlementProfileAdapter.addEntitlementProfile: Null profile.", 42);
        }
        // A missing profile id raises code 42. A non-numeric one fails later in parseInt with code
        // 42, after the connection is borrowed.
        if (profile.getProfileId() == null) {
            throw new EntitlementException("EntitlementProfileAdapter.addEntitlementProfile: Invalid profile information passed.", 42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(this.poolId, false, 2);
            stmt = DBUtil.prepareStatement(con, "INSERT INTO ent_profile_info(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            final Timestamp today = DBUtil.getCurrentTimestamp();
            // Status text maps to 1 for ACTIVE and 2 for CLONED, ignoring case. Null or any other
            // text stores 0.
            int status = 0;
            if (profile.getStatus() != null && profile.getStatus().equalsIgnoreCase("ACTIVE")) {
                status = 1;
            }
            if (profile.getStatus() != null && profile.getStatus().equalsIgnoreCase("CLONED")) {
                status = 2;
            }
            // profile_type is "C" for cross-channel profiles and "P" otherwise, and profile_scope
            // is stored as its decimal text. These eleven values fill placeholders 1 to 11 in
            // column order.
            final Object[] args = { Integer.parseInt(profile.getProfileId()), (profile.isCrossChannel() ? "C" : "P"), profile.getProfileSubType(), String.valueOf(profile.getProfileScope()), profile.getDescription(), profile.getProfileCategory(), today, today, today, profile.getClonedProfileTrackingId(), status };
            this.setArgs(stmt, args);
            final DatabaseMetaData dmd = con.getMetaData();
            final String dbProductName = dmd.getDatabaseProductName().toUpperCase();
            // can_subscribe, placeholder 12, is bound as 1 or 0 when the product name starts with
            // POSTGRE or ORACLE, and as a boolean on other products.
            if (dbProductName.startsWith("POSTGRE") || dbProductName.startsWith("ORACLE")) {
                stmt.setInt(12, profile.isCanSubscribe() ? 1 : 0);
            }
            else {
                stmt.setBoolean(12, profile.isCanSubscribe());
            }
            DBUtil.executeUpdate(stmt, "INSERT INTO ent_profile_info(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            // The single insert is committed here. SQL failures raise code 2 and other failures
            // code 42.
            DBUtil.commit(con);
        }
        catch (SQLException e) {
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.addEntitlementProfile: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.addEntitlementProfile: ", 2);
        }
        catch (Exception e2) {
            this.logger.debug("EntitlementProfileAdapter.addEntitlementProfile: ", e2);
            throw new EntitlementException(e2, "EntitlementProfileAdapter.addEntitlementProfile: ", 42);
        }
        finally {
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Updates an entitlement profile in the database.
     *
     * @param profile Profile containing all the necessary information to
     *                modify an existing profile.
     * @throws EntitlementException If there is a database error.
     * @return EntitlementProfile
     */
    @Override
    public EntitlementProfile modifyEntitlementProfile(final EntitlementProfile profile) throws EntitlementException {
        final String method = "EntitlementProfileAdapter.modifyEntitlementProfile: ";
        if (!this.initialized) {
            throw new EntitlementException("com.galtezo.efs.adapters.entitlements.EntitlementProfileAdapter is not initialized.", 1);
        }
        if (profile == null) {
            throw new EntitlementException("EntitlementProfileAdapter.modifyEntitlementProfile: Null profile.", 42);
        }
        if (profile.getProfileId() == null) {
            throw new EntitlementException("EntitlementProfileAdapter.modifyEntitlementProfile: Invalid profile information passed.", 42);
        }
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DBUtil.getConnection(this.poolId, false, 2);
            stmt = DBUtil.prepareStatement(con, "UPDATE ent_profile_info SET profile_scope=?,description=?,modified_date=?,status=?,can_subscribe =?, profile_sub_type =?, cloned_profile_ent_group_id=?, cloned_profile_tracking_id=?, cloned_profile_create_date=?, cloned_profile_reject_reason=?, cloned_profile_created_by=?, cloned_profile_submitted_by =?, cloned_profile_approved_by=?, cloned_profile_status=?   WHERE profile_ent_group_id=?");
            final Timestamp today = DBUtil.getCurrentTimestamp();
            // A blank status defaults to "1" and is written back into the caller's bean, which is
            // also the value this method returns.
            if (profile.getStatus() == null || profile.getStatus().trim().length() == 0) {
                profile.setStatus(Integer.toString(1));
            }
            // Fifteen values in SET order, with the profile id last for the WHERE clause;
            // cloned_profile_create_date gets the same time as modified_date. Status must be
            // numeric text, otherwise Integer.valueOf fails and the update ends with code 42.
            final Object[] args = { String.valueOf(profile.getProfileScope()), profile.getDescription(), today, Integer.valueOf(profile.getStatus()), profile.isCanSubscribe(), profile.getProfileSubType(), profile.getClonedProfileId(), profile.getClonedProfileTrackingId(), today, profile.getClonedProfileRejectReason(), profile.getClonedProfileCreatedBy(), profile.getClonedProfileSubmittedBy(), profile.getClonedProfileApprovedBy(), profile.getClonedProfileStatus(), Integer.valueOf(profile.getProfileId()) };
            final DatabaseMetaData dmd = con.getMetaData();
            final String dbProductName = dmd.getDatabaseProductName().toUpperCase();
            // On PostgreSQL, can_subscribe (args index 4, placeholder 5) becomes an Integer 1 or
            // 0; on other products it stays a Boolean for setBoolean.
            if (dbProductName.startsWith("POSTGRE")) {
                args[4] = (profile.isCanSubscribe() ? 1 : 0);
            }
            this.setArgs(stmt, args);
            DBUtil.executeUpdate(stmt, "UPDATE ent_profile_info SET profile_scope=?,description=?,modified_date=?,status=?,can_subscribe =?, profile_sub_type =?, cloned_profile_ent_group_id=?, cloned_profile_tracking_id=?, cloned_profile_create_date=?, cloned_profile_reject_reason=?, cloned_profile_created_by=?, cloned_profile_submitted_by =?, cloned_profile_approved_by=?, cloned_profile_status=?   WHERE profile_ent_group_id=?");
            DBUtil.commit(con);
        }
        catch (SQLException e) {
            if (this.logger.isDebugEnabled()) {
                for (SQLException se = e; se != null; se = se.getNextException()) {
                    this.logger.debug("EntitlementProfileAdapter.modifyEntitlementProfile: ", se);
                }
            }
            throw new EntitlementException(e, "EntitlementProfileAdapter.modifyEntitlementProfile: ", 2);
        }
        catch (Exception e2) {
            this.logger.debug("EntitlementProfileAdapter.modifyEntitlementProfile: ", e2);
            throw new EntitlementException(e2, "EntitlementProfileAdapter.modifyEntitlementProfile: ", 42);
        }
        finally {
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
        return profile;
    }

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
            stmt.setInt(1, Integer.parseInt(ep.getProfileId()));
            // Returns true if any profile row was deleted. Mappings in ent_user_profiles and links
            // in entitlement_feature are left in place.
            if (DBUtil.executeUpdate(stmt, sql) > 0) {
                deleted = true;
            }
            else {
                deleted = false;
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

        // Non-positive ids raise code 42 before a connection is borrowed.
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
            // true when at least one link row was deleted, false when the group had none.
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
            // Feature ids are collected in a set, so a feature listed twice counts once in the
            // validation below.
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < features.size(); i++) {
                Feature feature = (Feature) features.get(i);
                ids.add(feature.getFeatureId());
            }
            // The ints are joined with commas and formatted into the SQL. For example {3, 7} gives
            // "feature_id in (3,7)", with the order set by the HashSet.
            String featureIds = StringUtils.join(ids, ",");
            String featureSql = String.format("select count(*) from feature where feature_id in (%s) and status = '1'",
                    featureIds);
            stmt = con.prepareStatement(featureSql);
            rs = DBUtil.executeQuery(stmt, featureSql);

            // every feature must exist and be active
            if (rs.next() && rs.getInt(1) != ids.size()) {
                rs.close();
                // Code 100901 when the active count differs from the number of distinct ids.
                // Nothing has been deleted at that point.
                throw new EntitlementException(method, 100901);
            }
            stmt.close();
            rs.close();
            String deleteQuery = String.format("delete from entitlement_feature where ent_group_id = ? and feature_id in (%s)",
                    featureIds);
            stmt = con.prepareStatement(deleteQuery);
            stmt.setInt(1, profileGroupId);
            // Deletes only the links of the listed features from this profile. Other links of the
            // profile stay.
            DBUtil.executeUpdate(stmt, deleteQuery);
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
            // Keeps the validation exception's own code instead of rewrapping it as 42.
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

        // checkGetEntitlementProfile returns null for an unknown id. This method turns that into
        // code 39.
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
            // con is null at this point, so a pool connection is borrowed and returned in finally.
            if (con == null) {
                con = DBUtil.getConnection(poolId,true,2);
                tookConn = true;
            }
            String sql = "SELECT eup.profile_ent_group_id, eup.status FROM ent_user_profiles eup , ent_profile_info efi where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type = '8'";
            Object[] args = {memberId};
            stmt = con.prepareStatement(sql);
            setArgs(stmt, args);
            rs = DBUtil.executeQuery(stmt, sql);
            // Only the first sub type '8' mapping row is read.
            if (rs.next()) {
                entitlementProfile = new EntitlementProfile();
                String profEntGroupId = rs.getString("profile_ent_group_id");
                entitlementProfile.setProfileId(profEntGroupId);
                // Status comes from the mapping row, not from ent_profile_info, and is stored as
                // decimal text.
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
        // No row raises code 39. It is thrown after the finally block has returned the connection.
        if (entitlementProfile == null) {
            throw new EntitlementException(method, 39,
                    "Personal Entitlement profile not found.");
        }
        return entitlementProfile;
    }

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
        // Only cross-channel profiles are accepted; a per-channel one raises code 44 before a
        // connection is borrowed.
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
            if (crossEntitlementprofile.isCrossChannel()) {
                // Child ids come from the bean. A null or empty list yields an empty result after
                // a connection is borrowed and returned.
                List<String> childEntProfileIds = crossEntitlementprofile.getXchildprofiles();

                if (childEntProfileIds != null && !childEntProfileIds.isEmpty()) {
                    for (String childEntProfileId : childEntProfileIds) {
                        if (childEntProfileId != null) {
                            // Closes the previous child's statement and result set before the next
                            // one is prepared. The last statement is closed in finally.
                            DBUtil.closeAll(stmt, rs);
                            stmt = DBUtil
                                    .prepareStatement(
                                            con,
                                            "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
                            // Each id is parsed to int. A non-numeric id ends the whole call with
                            // code 42, and children already read are discarded.
                            stmt.setInt(1, Integer.parseInt(childEntProfileId));
                            rs = DBUtil
                                    .executeQuery(
                                            stmt,
                                            "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");

                            // Ids with no row are skipped without error, so the result can be
                            // shorter than the id list.
                            if (rs.next()) {
                                EntitlementProfile prof = new EntitlementProfile();
                                int profEntGroupId = rs.getInt("profile_ent_group_id");
                                prof.setProfileId(Integer.toString(profEntGroupId));
                                prof.setProfileIdValue(profEntGroupId);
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
                                // Each child records the cross-channel profile's id as its parent.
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

        // A null list raises code 42. An empty one returns an empty collection without running a
        // query.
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
                    // Rows are mapped in full before the status test. A status 2 profile, for
                    // example, is read and then dropped even though its id was requested.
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
            con = DBUtil.getConnection(poolId, true, 2);
            stmt =
                DBUtil
                    .prepareStatement(
                        con,
                        "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,"
                        + "status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,"
                            + "cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
            // The id is parsed before the query. Non-numeric ids raise code 42 from the generic
            // catch.
            stmt.setInt(1, Integer.parseInt(profileId));
            rs =
                DBUtil
                    .executeQuery(
                        stmt,
                        "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,"
                        + "status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,"
                            + "cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status FROM ent_profile_info WHERE profile_ent_group_id=?");
            // An unknown id returns null here. The finally block still closes the statement and
            // returns the connection.
            if (!rs.next()) {
                // no record found, so return null
                return null;
            }
            EntitlementProfile prof = new EntitlementProfile();

            // The string passed in is kept as the profile id, while the int comes from the row. So
            // "007" keeps its zeros in profileId, while profileIdValue is 7.
            prof.setProfileId(profileId);
            prof.setProfileIdValue(rs.getInt("profile_ent_group_id"));
            if ("C".equals(rs.getString("profile_type"))) {
                prof.setCrossChannel(true);
            } else {
                prof.setPerChannel(true);
            }
            prof.setProfileSubType(rs.getString("profile_sub_type"));
            prof.setProfileScope(Integer.parseInt(rs.getString("profile_scope")));
            prof.setDescription(rs.getString("description"));
            prof.setProfileCategory(rs.getInt("profile_category"));
            int status = rs.getInt("status");
            prof.setStatus(Integer.toString(rs.getInt("status")));

            // Active unless status is 0, the same rule getAllEntitlementProfiles uses.
            if (status == 0) {
                prof.setActive(false);
            } else {
                prof.setActive(true);
            }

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

            if (clonedProfileCreateTime != null) {
                prof.setClonedProfileCreateTime(clonedProfileCreateTime.getTime());
            }

            return prof;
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
            DBUtil.closeAll(this.poolId, con, stmt, null);
            DBUtil.returnConnection(this.poolId, con);
        }
    }

    /**
     * Reads a transaction's channel operation straight from the table, bypassing the cache and
     * filtering by no operation type. Only the first row is used, and null is returned when there
     * is none.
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
            if (rs.next()) {
                entChannelOps = new EntChannelOps();

                entChannelOps.setMemberId(rs.getString("member_id"));
                entChannelOps.setTrnId(rs.getString("trn_id"));
                entChannelOps.setOpType(rs.getString("op_type"));
                entChannelOps.setChannelIDInit(rs.getString("channel_id_init"));
                entChannelOps.setChannelIDMod(rs.getString("channel_id_mod"));
                entChannelOps.setLastUpdate(rs.getTimestamp("last_update"));
                entChannelOps.setBatchId(rs.getString("batch_id"));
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
            // The connection is opened without autocommit and passed down to the private overload;
            // the inserts are committed together here.
            con = DBUtil.getConnection(this.poolId, false, 2);

            // Runs the check and the inserts on this connection; the commit here makes them
            // permanent together.
            this.linkFeaturesToProfile(profileGroupId, features, con);
            DBUtil.commit(con);
        } catch (EntitlementException ee) {
            // The private method already wraps its own failures, so EntitlementExceptions pass
            // through unchanged. PoolException and SQLException raised in this method become code
            // 2.
            throw ee;
        } catch (PoolException | SQLException e) {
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
        boolean createdConnection = false;

        try {
            if (con == null) {
                con = DBUtil.getConnection(this.poolId, false, 2);
            }
            // Check that every feature to be linked exists and is active.
            Set<Integer> set = new HashSet<Integer>();

            // Duplicate feature ids collapse in the set, so the count check compares against
            // distinct ids.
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
                    // Code 100901 when some listed feature is missing or inactive. No link has
                    // been inserted yet.
                    throw new EntitlementException(method, 100901);
                }
            }
            stmt.close();
            rs.close();

            stmt =
                con.prepareStatement("insert into entitlement_feature (ent_feature_id, feature_id, ent_group_id, created_date, has_entitlements, sequenceno) "
                    + "values (?,?,?,?,?,?)");

            int entFeatureId = 0;
            // One creation time, taken from the JVM clock rather than the database, is shared by
            // every link inserted in this call.
            Timestamp date = new Timestamp(new java.util.Date().getTime());
            Iterator it = features.iterator();
            Set<Integer> linked = new HashSet<Integer>();

            // i counts inserted links and advances only after an insert; duplicates are skipped
            // through the linked set and use no sequence number. Example: features [4, 4, 9]
            // insert 4 with sequence 1 and 9 with sequence 2, then stop when i reaches the set
            // size 2.
            for (int i = 0; i < set.size(); ) {
                Feature feature = (Feature) it.next();
                int featureId = feature.getFeatureId();
                if (!linked.add(featureId)) {
                    continue;
                }

                // Each link gets a new ent_feature_id from DBUtil.getNextId for the current
                // database type, on the same connection.
                entFeatureId = DBUtil.getNextId(con, getDbType(), "ent_feature_id");

                stmt.setInt(1, entFeatureId);
                stmt.setInt(2, featureId);
                stmt.setInt(3, profileGroupId);
                stmt.setTimestamp(4, date);

                // has_entitlements is 1 when the feature is entitled and 0 otherwise.
                if (feature.isEntitled()) {
                    stmt.setInt(5, 1);
                } else {
                    stmt.setInt(5, 0);
                }
                stmt.setInt(6, i + 1); // Sequence number

                DBUtil.executeUpdate(stmt, "insert into entitlement_feature (ent_feature_id, feature_id, ent_group_id, created_date, has_entitlements, sequenceno) "
                        + "values (?,?,?,?,?,?)");
                i++;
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

            // Looks up the existing link for one feature at a time. The statement is reused for
            // each feature, with new parameters each time.
            stmt =
                con.prepareStatement("select ent_feature_id, feature_id, ent_group_id, member_id, member_type, member_subtype, created_date, has_entitlements, sequenceno "
                    + "from entitlement_feature where ent_group_id = ? and feature_id = ?");

            Features newFeatures = null;

            // Iterates the original list with duplicates included. A repeated new feature is added
            // to newFeatures twice, and linkFeaturesToProfile later inserts it once.
            for (int i = 0; i < features.size(); i++) {
                Feature feature = (Feature) features.get(i);

                Object[] args = { profileGroupId, feature.getFeatureId() };

                this.setArgs(stmt, args);

                rs = DBUtil.executeQuery(stmt, featureSql);

                // A missing link row sends the feature to newFeatures. An existing one is updated
                // in place below.
                boolean hasFeature = rs.next();

                // if feature is not linked yet, collect it to be linked afterwards
                if (!hasFeature) {
                    if (newFeatures == null) {
                        newFeatures = new Features();
                    }
                    newFeatures.add(feature);
                } else {

                    int hasEntitlements = rs.getInt("has_entitlements");

                    // created_date is refreshed on each call. has_entitlements and sequenceno join
                    // the SET list only when they differ from the bean. Example: same flag but a
                    // new sequence 3 gives "set created_date=?,sequenceno=? where ent_group_id=?
                    // and feature_id=?".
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

                    // z tracks the next placeholder, so the WHERE binds come after however many
                    // SET columns were added: index 2, 3 or 4 for the group id.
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

                    // The lookup result set is closed before the update runs on the same
                    // connection.
                    rs.close();

                    DBUtil.executeUpdate(pstmt, query.toString());

                    pstmt.close();
                }
            }

            // Link the features that were not linked to the profile yet.
            if (newFeatures != null && !newFeatures.isEmpty()) {
                // New links go through the private linker on this same connection. It checks them
                // again and inserts them before the single commit below. Their sequence numbers
                // restart at 1 among the new links.
                this.linkFeaturesToProfile(profileGroupId, newFeatures, con);
            }

            // One commit covers the updates and the inserts.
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

            // Rows come ordered by the link's sequenceno. Only features with status '1' take part
            // in the join.
            while (rs.next()) {
                Feature feature = new Feature();
                feature.setFeatureId(rs.getInt("feature_id"));
                feature.setName(rs.getString("name"));
                int hasEntitlement = rs.getInt("has_entitlements");

                // Any positive has_entitlements marks the feature as entitled.
                if (hasEntitlement > 0) {
                    feature.setEntitled(true);
                } else {
                    feature.setEntitled(false);
                }
                feature.setStatus(rs.getInt("status"));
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

                // No link row returns null rather than raising an error.
                profileFeature = null;

            } else {
                int hasEntitlements = rs.getInt("has_entitlements");

                profileFeature = new Feature();
                // Only a has_entitlements value of exactly 1 counts as entitled here.
                if (hasEntitlements == 1) {
                    profileFeature.setEntitled(true);
                } else {
                    profileFeature.setEntitled(false);
                }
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

    @Override
    public Feature getFeatureByFeatureName(String featureName, String locale)
            throws com.galtezo.efs.adapters.entitlements.exception.EntitlementException{
        final String method = "EntitlementProfileAdapterImpl.getFeatureByFeatureName: featureName=" + featureName + ".";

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

            // The first row with the name wins. An unknown name returns null.
            if (rs.next()){
                feature = new Feature();
                feature.setFeatureId(rs.getInt("feature_id"));
                feature.setName(featureName);
                feature.setStatus(rs.getInt("status"));

                time = rs.getTimestamp("created_date").getTime();
                feature.setCreatedDate(new Date(time));
            }
        }
        catch (SQLException s) {
            SQLException e = s;
            if (logger.isDebugEnabled())
            {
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
        // One property map per feature, filled from every joined row. Each prop_name keeps all its
        // values in row order, so rows (color, red) and (color, blue) give color -> [red, blue].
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

            while (rs.next())
            {
                // The feature bean is built from the first row only; later rows only add
                // properties.
                if (feature == null){
                    feature = new Feature();
                    feature.setFeatureId(rs.getInt("feature_id"));
                    feature.setName(rs.getString("name"));
                    status = rs.getString("status");
                    if (status != null){
                        feature.setStatus(Integer.parseInt(status));
                    }

                    // The map is attached before it is filled, so properties from later rows
                    // appear on the returned feature.
                    feature.setFeatureMap(featureMap);
                }

                String propName = rs.getString("prop_name");
                String propVaue = rs.getString("prop_value");

                // Rows with a null property name are skipped. Null values under a named property
                // are still added to its list.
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
            DBUtil.returnConnection(poolId, con);
        }
        // Null when the join produced no row, which happens when the feature is unknown or has no
        // feature_type_props row.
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
            // Feature groups are loaded first on the same connection, so each feature can be
            // linked to its group object by id.
            FeatureGroups featureGroups = getMasterFeatureGroupList(con);
            stmt = con.prepareStatement("select f.feature_id, f.name, f.description, f.feature_group_id, f.feature_sequence, f.status, ftp.prop_name, ftp.prop_value " +
            " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.status = '1'");

            String sqlStmt = "select f.feature_id, f.name, f.description, f.feature_group_id, f.feature_sequence, f.status, ftp.prop_name, ftp.prop_value " +
            " from feature f, feature_type_props ftp where f.feature_id = ftp.feature_id and f.status = '1'";

            rs = DBUtil.executeQuery(stmt, sqlStmt);

            while (rs.next())
            {
                Feature feature = null;
                String featureName = rs.getString("name");
                // Rows are grouped by feature name. The first row for a name creates the feature,
                // and later rows for that name only add properties to its map.
                feature = features.getByName(featureName);
                if (feature == null){
                    featureMap = new HashMap<String, List<String>>();
                    feature = new Feature();
                    feature.setFeatureId(rs.getInt("feature_id"));
                    feature.setName(rs.getString("name"));
                    status = rs.getString("status");
                    if (status != null){
                        feature.setStatus(Integer.parseInt(status));
                    }
                    int featureGroupId = rs.getInt("feature_group_id");
                    // When no active group was loaded, the feature's group is left unset.
                    if (featureGroups !=null && !featureGroups.isEmpty()){
                        FeatureGroup featureGroup = featureGroups.getById(featureGroupId);
                        feature.setFeatureGroup(featureGroup);
                    }
                    feature.setSequenceNo(rs.getInt("feature_sequence"));
                    feature.setFeatureMap(featureMap);
                    features.add(feature);
                }else {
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
            DBUtil.returnConnection(poolId, con);
        }

        return features;
    }

    /**
     * Builds the active feature groups with their property maps on the caller's connection,
     * grouping joined rows by group id the way getMasterFeatureList groups features by name. The
     * connection is not returned here.
     */
    private FeatureGroups getMasterFeatureGroupList(Connection con) throws EntitlementException{
        final String method = "EntitlementProfileAdapterImpl.getMasterFeatureGroupListForInit";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, List<String>> featureGroupMap = null;
        String status;

        FeatureGroups features = new FeatureGroups();
        try {
            stmt = con.prepareStatement("select fg.feature_group_id, fg.name, fg.group_sequence, fg.status, fgtp.prop_name, fgtp.prop_value " +
            " from feature_group fg, feature_group_type_props fgtp where fg.feature_group_id = fgtp.feature_group_id and fg.status = '1'");

            String sqlStmt = "select fg.feature_group_id, fg.name, fg.group_sequence, fg.status, fgtp.prop_name, fgtp.prop_value " +
            " from feature_group fg, feature_group_type_props fgtp where fg.feature_group_id = fgtp.feature_group_id and fg.status = '1'";

            rs = DBUtil.executeQuery(stmt, sqlStmt);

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
            while (rs.next()) {
                profile = new EntitlementGroupMember();
                profile.setId(rs.getString(1));
                // Each mapping becomes a member of type PROFILE and sub type "1" in the given
                // group.
                profile.setMemberType("PROFILE");
                profile.setMemberSubType ("1");
                profile.setEntitlementGroupId(groupId);
                profile.setChannelId(rs.getString(2));
                profiles.add(profile);
            }
            // Commits only when asked. A failure then calls rollback before raising.
            if (commit) {
                DBUtil.commit(con);
            }
        } catch (Exception e) {
            if (commit) {
                DBUtil.rollback(con);
            }
            DebugLog.log(Level.FINER, "EntitlementAdapter.getEntitlementProfilesInGroup: " + e.getMessage());
            // Every failure, SQL or otherwise, raises code 2. The cause is logged only at FINER.
            throw new EntitlementException("EntitlementAdapter.getEntitlementProfilesInGroup: " , 2);
        } finally {
            DBUtil.closeAll(stmt, rs);
        }
        return profiles;
    }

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
            stmt.setInt (++idx, groupId);
            // Sub types "5" and "6" are bound as strings. The WHERE clause also requires the
            // profile's own id, so the result holds that profile only when its sub type is one of
            // the two.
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
                if ("C".equals(rs.getString("profile_type"))) {
                    profile.setCrossChannel(true);
                } else {
                    profile.setPerChannel(true);
                }
                profile.setProfileSubType(rs.getString("profile_sub_type"));
                // profile_scope is parsed from text, and a failure raises code 2 like every other
                // failure in this method.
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
                if (clonedProfileCreateTime != null) {
                    profile.setClonedProfileCreateTime(clonedProfileCreateTime.getTime());
                }

                profiles.add(profile);
            }
        } catch (Exception e) {
            DebugLog.log(Level.FINER, "EntitlementAdapter.getBusinessDefaultProfiles: " + e.getMessage());
            // Any failure raises code 2 with the message logged at FINER; the cause is not
            // attached.
            throw new EntitlementException("EntitlementAdapter.getBusinessDefaultProfiles: " , 2);
        }
        finally {
            DBUtil.closeAll(poolId, con, stmt, rs);
        }
        return profiles;
    }

    @Override
    public EntitlementProfile getEntitlementProfileForGroup(int groupId) throws EntitlementException{
        // Returns null for an unknown group rather than raising code 39 as
        // getEntitlementProfile(String) does.
        EntitlementProfile profile = checkGetEntitlementProfile(Integer.toString(groupId));
        return profile;
    }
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
            // Ids are de-duplicated and formatted into the IN list, so the result holds at most
            // one feature per distinct id, in database order. Ids with no row are left out.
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
                // The locale, defaulted to en_US when null, is stored on each returned feature.
                feature.setLocale(locale);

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
            StringBuffer sql = new StringBuffer(
                    "select id, obo_profile_id, job_type_group_id from oboprofile_jobtype " +
                             "where obo_profile_id in " +
                             "(select ent_group_id from entitlement_group where ent_group_type like 'OBOProfile' " +
                             "and parent_id in( select ent_group_id from entitlement_group " +
                             "where ent_group_type like 'UserType' and name like ?)) " +
                             "and job_type_group_id = ?");
            stmt = con.prepareStatement(sql.toString());
            // The user type is bound into LIKE, so any % or _ in it act as wildcards.
            stmt.setString(1, searchCriteria.getUserType());
            // The job type group id is matched exactly. Several OBO profiles can match, one list
            // entry each.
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

    public boolean isEntChannelOpsCacheOn() {
        return _entChannelOpsCacheOn;
    }

    /**
     * Turning the cache off does not clear it. The entries stay and are read again if it is turned
     * back on.
     */
    public void setEntChannelOpsCacheOn(boolean entChannelOpsCacheOn) {
        _entChannelOpsCacheOn = entChannelOpsCacheOn;
    }

    public int getMaxEntriesInCache() {
        return maxEntriesInCache;
    }

    /**
     * Takes effect on the next put through removeEldestEntry. A lower value trims at most one
     * entry per put, not all at once.
     */
    public void setMaxEntriesInCache(int maxEntriesInCache) {
        this.maxEntriesInCache = maxEntriesInCache;
    }
}
