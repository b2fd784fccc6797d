package com.galtezo.efs.adapters.entitlements;

import com.galtezo.csil.beans.entitlements.EntChannelOps;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.entitlements.interfaces.EntitlementProfileAdapter;
import com.galtezo.util.db.ConnectionPool;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the SQL for entitlement profiles, user profile mappings, channel operations and profile
 * features. It also registers the data source with the connection pool.
 */
public class EntitlementProfileAdapterImpl implements EntitlementProfileAdapter {
    /**
     * The leading space lets this text be appended directly to another message.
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
     * This is the entitlement group id column name, shared by entitlement_group,
     * entitlement_feature and ent_profile_info.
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
     * These columns hold the state of a cloned copy of a profile and are read and written with the
     * other profile info columns.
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
     * Each statement returns the current database timestamp as a single row, one statement per
     * supported database type.
     */
    public static final String SQL_GET_DB_TIME_ORACLE = "select systimestamp from dual";
    public static final String SQL_GET_DB_TIME_ASE = "select getdate()";
    public static final String SQL_GET_DB_TIME_POSTGRESQL = "select now()";
    public static final String SQL_GET_DB_TIME_HANA = "select current_timestamp from dummy";

    /**
     * the database table name for "entitlement_feature".
     */
    public static final String SQL_PROFILE_FEATURE_TAB = "entitlement_feature";

    /**
     * This is a select list only, with no FROM clause, and is shared by several statements. Its 19
     * columns are read by position, so reordering them changes what every reader of these results
     * gets.
     */
    private static final String SQL_GET_ENT_PROFILE_INFO = "SELECT profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description,profile_category,create_date,modified_date,activation_date,status,can_subscribe,cloned_profile_ent_group_id,cloned_profile_create_date,cloned_profile_reject_reason,cloned_profile_created_by,cloned_profile_submitted_by,cloned_profile_approved_by,cloned_profile_tracking_id,cloned_profile_status";

    public static final String SQL_GET_ENT_PROFILE = SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB
            + " WHERE profile_ent_group_id=?";

    /**
     * The statement ends with an open "IN (". The caller appends one placeholder per id and the
     * closing bracket, for example "?,?,?)" for three ids. An empty id list would leave "IN ()",
     * which is not valid SQL.
     */
    public static final String SQL_GET_ENT_PROFILES_BY_IDS = SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB
            + " WHERE profile_ent_group_id IN (";

    /**
     * There are 12 columns and 12 placeholders. Values are bound in this column order, so
     * cloned_profile_tracking_id is the 10th parameter and comes before status and can_subscribe.
     */
    public static final String SQL_ADD_ENT_PROFILE = "INSERT INTO " + SQL_PROFILE_INFO_TAB +
            "(profile_ent_group_id,profile_type,profile_sub_type,profile_scope,description," +
            "profile_category,create_date,modified_date,activation_date,cloned_profile_tracking_id,status,can_subscribe) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Sub-type '8' profiles are left out here and read separately by
     * SQL_GET_USER_PERSONAL_PROFILE_MAPPING_INFO. A row whose sub-type is NULL matches neither
     * query, since SQL comparisons with NULL are never true.
     */
    public static final String SQL_GET_USER_PROFILE_MAPPING_INFO = "SELECT eup.profile_ent_group_id, eup.status FROM " + SQL_ENT_USER_PROFILES_TAB + " eup " + ", " + SQL_PROFILE_INFO_TAB + " efi" + " where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type != '8'";
    public static final String SQL_GET_USER_PERSONAL_PROFILE_MAPPING_INFO = "SELECT eup.profile_ent_group_id, eup.status FROM " + SQL_ENT_USER_PROFILES_TAB + " eup " + ", " + SQL_PROFILE_INFO_TAB + " efi" + " where eup.profile_ent_group_id = efi.profile_ent_group_id and  eup.member_id=? and efi.profile_sub_type = '8'";
    public static final String SQL_GET_USER_PROFILE_MEMBERS_BYGROUP_ID = "SELECT member_id, status FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id=?";
    /**
     * Like SQL_GET_ENT_PROFILES_BY_IDS, this needs the caller to append the id placeholders and
     * the closing bracket.
     */
    public static final String SQL_GET_USER_PROFILE_MEMBERS_BYGROUP_IDS = "select member_id, profile_ent_group_id from " + SQL_ENT_USER_PROFILES_TAB + " where profile_ent_group_id in ( ";

    public static final String SQL_GET_ALL_PROFILE_IDS_FOR_USER = "SELECT profile_ent_group_id FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE member_id=? and profile_sub_type != '8'";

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
     * Parameters follow the column order: member_id, profile_ent_group_id, the three dates, then
     * status.
     */
    public static final String SQL_SET_PROFILE = "INSERT INTO " + SQL_ENT_USER_PROFILES_TAB +
            " ( member_id,profile_ent_group_id,create_date,modified_date,activation_date," +
            "status ) VALUES (?,?,?,?,?,?)";

    /**
     * Every ent_user_profiles row of the member is moved to the one given profile id, not just a
     * single mapping.
     */
    public static final String SQL_UPDATE_PROFILE = "UPDATE " + SQL_ENT_USER_PROFILES_TAB +
            " SET profile_ent_group_id=? WHERE member_id =?";

    public static final String SQL_REMOVE_PROFILE = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB +
            " WHERE member_id =? AND profile_ent_group_id =?";

    /**
     * Both placeholders take the same member id. Only mappings whose profile sub-type is not '8'
     * are deleted, so that member's sub-type '8' mappings remain.
     */
    public static final String SQL_REMOVE_ALL_PROFILES = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB +
            " WHERE member_id =? and profile_ent_group_id in ( SELECT " +
            " epf.profile_ent_group_id FROM " + SQL_PROFILE_INFO_TAB + " epf, " + SQL_ENT_USER_PROFILES_TAB + " eup " +
            "WHERE epf.profile_sub_type != '8' and epf.profile_ent_group_id" +
            " = eup.profile_ent_group_id AND eup.member_id=? )";

    /**
     * This removes only the user mappings. The ent_profile_info row and its feature associations
     * are deleted by separate statements.
     */
    public static final String SQL_REMOVE_MEMBERS_FOR_PROFILE = "DELETE FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id =?";

    public static final String SQL_GET_MEMBERS_FOR_PROFILE = "SELECT member_id, status FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id=?";

    /**
     * count(member_id) skips rows where member_id is NULL.
     */
    public static final String SQL_GET_MEMBER_COUNT_FOR_PROFILE = "SELECT count(member_id) FROM " + SQL_ENT_USER_PROFILES_TAB + " WHERE profile_ent_group_id =?";

    /**
     * This changes the status of every member mapping of the given profile at once.
     */
    public static final String SQL_PROFILE_SET_ACTIVE_STATUS = "UPDATE " + SQL_ENT_USER_PROFILES_TAB +
            " SET status=? WHERE profile_ent_group_id =?";

    /**
     * This is the message used when the adapter is used before initialize has run.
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

    public static final String SQL_DEL_PROFILE_FEATURE_ASSOCIATION = "DELETE FROM " + SQL_PROFILE_FEATURE_TAB + " WHERE ent_group_id=?";

    /**
     * The sub-type may match either of two values. To filter on a single sub-type, bind the same
     * value to both.
     */
    public static final String SQL_GET_BUSINESS_DEFAULT_ENTITLEMENT_PROFILES =
            SQL_GET_ENT_PROFILE_INFO + " FROM " + SQL_PROFILE_INFO_TAB + " WHERE profile_ent_group_id=? AND ("
                    + SQL_COL_PROFILE_SUB_TYPE + "=? OR " + SQL_COL_PROFILE_SUB_TYPE + "=?)";

    /**
     * The only parameter is the parent_id of the entitlement groups to search. Of those groups,
     * only ones with a member whose customer_type is '4' or '7' qualify.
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
     * This is the same query as SQL_GET_CONSUMER_PROFILE_IN_SVC_PKG, except that directory_id is
     * cast to VARCHAR before it is compared with member_id.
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

    public static final String SQL_COL_FEATURE_ID = "feature_id";
    public static final String SQL_COL_FEATURE_NAME = "name";
    public static final String SQL_COL_FEATURE_SEQUENCE = "feature_sequence";
    public static final String SQL_COL_FEATURE_GROUP_ID = "feature_group_id";
    /**
     * This is the same column name as SQL_COL_FEATURE_NAME. The two belong to different tables and
     * are told apart by table alias.
     */
    public static final String SQL_COL_FEATURE_GROUP_NAME = "name";
    public static final String SQL_COL_FEATURE_GROUP_SEQ = "group_sequence";
    public static final String SQL_COL_CREATED_DATE = "created_date";
    public static final String SQL_COL_HAS_ENTITLEMENTS = "has_entitlements";
    public static final String SQL_COL_SEQUENCE_NO = "sequenceno";
    public static final String SQL_COL_ENTFEATUREID = "ent_feature_id";
    /**
     * The ent_feature_id is supplied by the caller as the first of the six parameters, not
     * generated by this statement.
     */
    public static final String SQL_ADD_FEATURES = "insert into " + SQL_PROFILE_FEATURE_TAB + " (ent_feature_id, feature_id, " +
            "ent_group_id, created_date, has_entitlements, sequenceno) values (?,?,?,?,?,?)";
    /**
     * Bind the ent_group_id first, then the feature_id.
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
     * Unlike the profile feature query, this returns inactive features too.
     */
    public static final String SQL_GET_FEATURES_BY_FEATURE_NAME =
            "select feature." + SQL_COL_FEATURE_ID + ", feature." + SQL_COL_STATUS + ", " + "feature." + SQL_COL_CREATED_DATE +
                    " from feature feature " + " where feature." + SQL_COL_FEATURE_NAME + "=?";
    /**
     * This is an inner join with feature_type_props, so it returns one row per property. A feature
     * with no properties returns no rows at all.
     */
    public static final String SQL_GET_FEATURES_BY_FEATURE_ID =
            "select f." + SQL_COL_FEATURE_ID + ", f." + SQL_COL_FEATURE_NAME + ", f." + SQL_COL_DESCRIPTION + ", f." +
                    "feature_group, f." + SQL_COL_STATUS + ", ftp." + SQL_COL_PROP_NAME + ", ftp." + SQL_COL_PROP_VALUE +
                    "  from feature f" + ", feature_type_props ftp where f." + SQL_COL_FEATURE_ID + " = ftp." + SQL_COL_FEATURE_ID +
                    " and f." + SQL_COL_FEATURE_ID + " = ?";
    /**
     * This returns one row per feature and property pair, for active features only. Features
     * without any property row are absent.
     */
    public static final String SQL_GET_MASTER_FEATURES =
            "select f." + SQL_COL_FEATURE_ID + ", f." + SQL_COL_FEATURE_NAME + ", f." + SQL_COL_DESCRIPTION + ", f." +
                    SQL_COL_FEATURE_GROUP_ID + ", f." + SQL_COL_FEATURE_SEQUENCE + ", f." + SQL_COL_STATUS + ", ftp." + SQL_COL_PROP_NAME + ", ftp." + SQL_COL_PROP_VALUE +
                    "  from feature f" + ", feature_type_props ftp where f." + SQL_COL_FEATURE_ID + " = ftp." + SQL_COL_FEATURE_ID +
                    " and f." + SQL_COL_STATUS + " = '1'";
    /**
     * This returns one row per feature group and property pair, for active groups only. Groups
     * without any property row are absent.
     */
    private static final String GET_MASTER_FEATURES_GROUP =
            "select fg." + SQL_COL_FEATURE_GROUP_ID + ", fg." + SQL_COL_FEATURE_GROUP_NAME + ", fg." + SQL_COL_FEATURE_GROUP_SEQ + ", fg." +
                    SQL_COL_STATUS + ", fgtp." + SQL_COL_PROP_NAME + ", fgtp." + SQL_COL_PROP_VALUE +
                    "  from feature_group fg" + ", feature_group_type_props fgtp where " +
                    "fg." + SQL_COL_FEATURE_GROUP_ID + " = fgtp." + SQL_COL_FEATURE_GROUP_ID +
                    " and fg." + SQL_COL_STATUS + " = '1'";
    /**
     * The %s is filled with a comma separated list via String.format. Unlike the profile feature
     * query, this does not filter on status.
     */
    public static final String SQL_GET_FEATURES_BY_IDS =
            "select feature." + SQL_COL_FEATURE_ID + ", feature." + SQL_COL_FEATURE_NAME + ", feature."
                    + SQL_COL_STATUS + ", feature." + SQL_COL_CREATED_DATE + " from feature"
                    + " feature where feature." + SQL_COL_FEATURE_ID + " in (%s) ";
    /**
     * The ent_group_id is bound to the first placeholder. The feature id list is substituted for
     * %s with String.format before the statement is prepared, and an empty list yields "in ()".
     */
    public static final String SQL_DELETE_FEATURE_BY_FEATUREID = "delete from " + SQL_PROFILE_FEATURE_TAB
            + " where ent_group_id = ? and feature_id in (%s)";
    /**
     * The first parameter is a LIKE pattern on the user type name, and the second is the job type
     * group id. The literal patterns contain no wildcards, so they match the type name exactly.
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
     * This stays null until initialize or setPoolId assigns it.
     */
    private String poolId = null;

    /**
     * The key used when loading the dbType property.
     */
    private static final String DB_TYPE = "dbType";

    private boolean initialized = false;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final int HAS_ENTITLEMENT_TRUE = 1;
    private static final int HAS_ENTITLEMENT_FALSE = 0;
    private static final int TYPE_CUSTOMER = 1;

    private boolean _entChannelOpsCacheOn;

    /**
     * This is the upper bound on entries in entChannelOpsCache, checked on every insert. It is
     * also passed as the initial capacity, but it is read there before any value is assigned.
     */
    private int maxEntriesInCache;

    @Autowired
    private DatasourceConfigService datasourceConfigService;

    /**
     * Cache of channel operations, dropping the eldest entry once it holds more than maxEntriesInCache entries.
     */
    private LinkedHashMap<String, EntChannelOps> entChannelOpsCache = new LinkedHashMap<String, EntChannelOps>(maxEntriesInCache,
            0.75F, false) {
        // The anonymous subclass extends LinkedHashMap, which is Serializable, so it declares its
        // own serialVersionUID.
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, EntChannelOps> eldest) {
            // This runs after each put and reads the outer field each time, so a later change to
            // maxEntriesInCache takes effect on the next insert. With accessOrder false the eldest
            // entry is the oldest inserted, not the least recently read. If the limit is 0 or
            // negative, the entry just added is removed at once and the cache stays empty.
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

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    /**
     * This asks the config service on every call instead of keeping the value.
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

        // dataSource and datasourceConfigService are field-injected, so this must run after
        // wiring. The pool id returned here replaces any value set through setPoolId.
        poolId = ConnectionPool.registerDataSource(dataSource, getDbType());

        // The flag is set only after registration returns. If registration throws, the adapter
        // stays uninitialized.
        initialized = true;
    }

    @Override
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member)
            throws EntitlementException {
        // This uses the member's own channel id and passes no connection. A null member throws
        // NullPointerException here.
        return getEntitlementProfileAsMember(member, member.getChannelId(), null);
    }

    @Override
    public EntitlementGroupMember getEntitlementProfileAsMember(EntitlementGroupMember member, Connection con)
            throws EntitlementException {
        // This is the same as the one-argument form, but the caller's connection is passed
        // through.
        return getEntitlementProfileAsMember(member, member.getChannelId(), con);
    }
}
