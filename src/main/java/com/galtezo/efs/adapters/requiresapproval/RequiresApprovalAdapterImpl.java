package com.galtezo.efs.adapters.requiresapproval;

import com.galtezo.beans.requiresapproval.ReqApprTypePropertyList;
import com.galtezo.beans.requiresapproval.ReqApprTypePropertyLists;
import com.galtezo.beans.requiresapproval.RequiresApprovalBean;
import com.galtezo.beans.requiresapproval.RequiresApprovalSearchBean;
import com.galtezo.csil.beans.entitlements.EntitlementGroupMember;
import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.efs.adapters.requiresapproval.interfaces.RequiresApprovalAdapter;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.configuration.services.ApprovalConfigServices;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

/*
 * Purpose: This class uses PreparedStatements to access the database.
 */
public class RequiresApprovalAdapterImpl implements RequiresApprovalAdapter
{
  private static final String DB_PROPERTIES = "DB_PROPERTIES";
  
    //***************************************************
    //Properties
    //***************************************************
    private static final String REQUIRE_APPROVAL_CONST = "Approvals.requiresApproval";
    private static final String DB_TYPE_CONST = "dbType";

    //***************************************************
    //SQL
    //***************************************************
    public static final String SQL_GET_REQ_APPR_TYPE_MAP =
        "SELECT operation_name FROM req_appr_list";
    /**
     * The left join keeps operation names that have no rows in req_appr_props.
     */
    public static final String SQL_GET_REQ_APPR_TYPE_PROPS =
        "SELECT a.operation_name, b.prop_name, b.prop_value FROM req_appr_list a LEFT JOIN req_appr_props b ON " +
        "a.operation_name = b.operation_name ORDER BY a.operation_name";
    public static final String SQL_GET_REQ_APPR_TYPE_PROPS_ORACLE =
        "SELECT a.operation_name, b.prop_name, b.prop_value FROM req_appr_list a, req_appr_props b WHERE " +
        "a.operation_name = b.operation_name(+) ORDER BY a.operation_name";
    /**
     * "member_id is null" limits the result to settings made on the group itself, not on its
     * members.
     */
    public static final String SQL_GET_GROUP_REQ_APPR_SETTING =
        "SELECT req_appr_id, ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id from req_appr where ent_group_id = ? AND operation_name = ? AND member_id is null";
    public static final String SQL_GET_MEMBER_REQ_APPR_SETTING =
        "SELECT req_appr_id, ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id from req_appr where member_id = ? AND member_type = ? AND member_subtype= ? AND operation_name = ? ";
    public static final String SQL_GET_GROUP_REQ_APPR_SETTING_ALL =
        "SELECT req_appr_id, ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id from req_appr where ent_group_id = ? AND member_id is null";
    public static final String SQL_GET_MEMBER_REQ_APPR_SETTING_ALL =
        "SELECT req_appr_id, ent_group_id, member_id, member_type, member_subtype, operation_name, object_type, object_id from req_appr where member_id = ? AND member_type = ? AND member_subtype= ?"; 
    public static final String SQL_REMOVE_GROUP_REQ_APPR =
        "DELETE from req_appr where operation_name = ?  and ent_group_id = ?";
    /**
     * Same as SQL_REMOVE_GROUP_REQ_APPR but leaves member-level rows of the group in place.
     */
    public static final String SQL_REMOVE_GROUP_REQ_APPR_NO_MEMBERS =
        "DELETE from req_appr where operation_name = ?  and ent_group_id = ? and member_id is null";
    	public static final String SQL_REMOVE_MEMBER_REQ_APPR =
        "DELETE from req_appr where operation_name = ? and member_id = ? and member_type = ? and member_subtype = ?";
    public static final String SQL_ADD_REQ_APPR = 
        "INSERT into req_appr (req_appr_id, operation_name, ent_group_id, member_id, member_type, member_subtype, object_type, object_id ) values (?,?,?,?,?,?,?,?)";
    public static final String REQ_APPR_ID = "req_appr_id";
    
    
    //***************************************************
    //Fields
    //***************************************************
   
    private boolean _requiresApproval; 
    
    private String poolName = null;
    @Autowired
    private DatasourceConfigService datasourceConfigService;
    
    public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
	@Autowired
	DataSource dataSource;
	@Autowired
    private ApprovalConfigServices approvalConfigServices;
    
    /**
     * The database type is taken from the datasource configuration each time it is called; it is
     * also passed to id generation and pool registration.
     */
    public String getDbType(){
		return datasourceConfigService.getDbType();
	}
    
    /**
     * Loads the cached data for the adapter. This doesn't have to be called for the adapter to work,
     * but it will load the caches for the first request, so it will perform faster on that call.
     *
     * @throws EntitlementException
     */
    public void init() throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.initialize";

        try {
        	
        	// The pool must be registered first, because every query below looks up its connection
        	// by poolName.
        	poolName = ConnectionPool.registerDataSource(dataSource, getDbType());
            //Init the adapter by caching all the req appr types
            this._reqApprPropsCache = this.getReqApprTypeProps();
            this.getReqApprTypeMap( true );
        }
        catch (Exception ex) {

            throw new EntitlementException(ex, thisMethod, 1,
                                    "Unable to initialize requires approval adapter");
        }
       
    }

    /**
     * Utility method to get a copy of the cached property list for a specific requires approval type. 
     * 
     * @param reqApprType a requires approval type to get the property list for.
     * @return A ReqApprTypePropertyList object, or null if the type is not cached.
     * @throws EntitlementException
     */
    public ReqApprTypePropertyList getReqAppTypePropertyList (String reqApprType) throws EntitlementException
    {
        // A clone of the cached entry is returned, not the entry itself; null means the type was
        // not in the cache.
        ReqApprTypePropertyList props = this._reqApprPropsCache.getByOperationName (reqApprType);
        if (props != null)
            props = (ReqApprTypePropertyList)props.clone();
            
        return props;
    }
    
    /**
     * Returns all the cached requires approval types that have the provided property set to the specified value.
     * 
     * @param propName the requires approval type property name.
     * @param propValue the requires approval type property value.
     * @return A list of copies of the property lists for requires approval types that match the parameters specified. An empty 
     * list will be returned if no match can be found.
     * @throws EntitlementException
     */
    @Override
    public ReqApprTypePropertyLists getReqApprTypesWithProperties (String propName, String propValue) throws EntitlementException
    {
        ReqApprTypePropertyLists types = new ReqApprTypePropertyLists();
            
        Iterator i = this._reqApprPropsCache.iterator();
        while (i.hasNext())
        {
            ReqApprTypePropertyList props = (ReqApprTypePropertyList)i.next();
            // Matching lists are added as clones, so the result is empty, not null, when nothing
            // matches.
            if (props.isPropertySet (propName, propValue))
                types.add (props.clone());
        }
        
        return types;
    }
    
    /**
     * Returns all the cached requires approval types that have the provided properties set to the specified values.
     * 
     * @param properties A map of name/value pairs that must match for a requires approval type.
     * @return A list of copies of the property lists for requires approval types that match the parameters specified. An empty 
     * list will be returned if no match can be found.
     * @throws EntitlementException
     */
    @Override
    public ReqApprTypePropertyLists getReqApprTypesWithProperties (HashMap properties) throws EntitlementException
    {
        ReqApprTypePropertyLists types = new ReqApprTypePropertyLists();
            
        Iterator i = this._reqApprPropsCache.iterator();
        while (i.hasNext())
        {
            ReqApprTypePropertyList props = (ReqApprTypePropertyList)i.next();
            // Every name/value pair in the map must match for a type to be included.
            if (props.areAllPropertiesSet (properties))
                types.add (props.clone());
        }
        
        return types;
    }
    
    /**
     * Returns a map of all the requires approval operation names. This list is cached, but
     * can be reloaded from the database if needed.
     *
     * @param regenMap A flag to indicate whether the cache can be used, or if a new list should be retrieved.
     * @return A HashMap object that contains all the operation names.
     * @exception EntitlementException thrown if a database exception occurs.
     */
    public synchronized Map getReqApprTypeMap(boolean regenMap) throws EntitlementException
    {
        String thisMethod = "RequirsApprovalAdapter.getReqApprTypeMap";
        
        // Without regeneration the cached map is returned as is, which is null if no reload has
        // happened yet.
        if (!regenMap)
            return this._reqApprMap;
        
        // The existing map is cleared and refilled rather than replaced, so a caller already
        // holding it sees the reloaded names. The method is synchronized so the clear and refill
        // are not interleaved.
        if (this._reqApprMap == null)
            this._reqApprMap = new HashMap();
        this._reqApprMap.clear();
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	con = DBUtil.getConnection(poolName, true, 2);
			stmt = DBUtil.prepareStatement(con, SQL_GET_REQ_APPR_TYPE_MAP);
            rs = DBUtil.executeQuery(stmt, SQL_GET_REQ_APPR_TYPE_MAP);
            int idx = 0;
            while (rs.next())
            {
                // Each operation name maps to a running index in the order the database returns
                // rows (0, 1, 2, ...). The query has no ORDER BY, so the index is not tied to any
                // sort order.
                this._reqApprMap.put (rs.getString (1), new Integer(idx++));
            }
        }catch (EntitlementException entExc) {
			throw new EntitlementException(entExc);
		} catch (Exception e) {
			throw new EntitlementException(e, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt, rs);
		}
        return this._reqApprMap;
    }
    
    
    //***************************************************
    //RequiresApprovalAdapter Interfaces
    //***************************************************

    /**
     * * sets the requires approval settings for a particular group.
     * - getConnection
     * - wrap in try/catch/finally
     * - prepare statement, set values, execute, commit, rollback and close all statements that were created.
     * @param groupId and ArrayList of RequiresApprovalBeans
     * @exception EntitlementException is thrown if an SQL exception is encountered.
     */
    @Override
    public void setRequiresApprovalSettings(int groupId, List reqApprList)
        throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.setRequiresApprovalSettings";
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
        	con = DBUtil.getConnection(poolName, false, 2);
        	// All inserts go over one connection and are committed together after the loop. An
        	// empty list inserts nothing.
        	for (int i = 0; i < reqApprList.size(); i++) {
				RequiresApprovalBean reqAppr = (RequiresApprovalBean)reqApprList.get(i);
				stmt = DBUtil.prepareStatement(con, SQL_ADD_REQ_APPR);
				// Each row takes a fresh id, and that id is written back onto the caller's bean.
				int reqApprId = DBUtil.getNextId(con, getDbType(), REQ_APPR_ID);
				reqAppr.setReqApprId(reqApprId);
				stmt.setInt(1, reqAppr.getReqApprId());
				stmt.setString(2, reqAppr.getOperationName());
				// The group id comes from the argument for every row, whatever group the bean
				// holds.
				stmt.setInt(3, groupId);
				stmt.setString(4, reqAppr.getMemberId());
				stmt.setString(5, reqAppr.getMemberType());
				stmt.setString(6, reqAppr.getMemberSubType());
				stmt.setString(7, reqAppr.getObjectType());
				stmt.setString(8, reqAppr.getObjectId());

				DBUtil.executeUpdate(stmt, SQL_ADD_REQ_APPR);
				DBUtil.closeStatement(stmt);
				stmt = null;
			}
        	DBUtil.commit(con);
        }catch (EntitlementException entExc) {
			DBUtil.rollback(con);
			throw new EntitlementException(entExc);
		} catch (Exception ex) {
			throw new EntitlementException(ex, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
    }
    
    
    /**
     * @return the requires approval setting from the approval configuration.
     */
    public boolean isRequiresApproval()
    {
    	// The value comes from the approval configuration; the _requiresApproval field is not read
    	// here.
    	return approvalConfigServices.getRequiresApproval();
    }
    
    /**
     * * Remove records for a particular group.
     * - getConnection
     * - wrap in try/catch/finally
     * - prepare statement, set values, execute, commit, rollback and close all statements that were created.
     * @param groupId and ArrayList of RequiresApprovalBeans
     * @exception EntitlementException is thrown if an SQL exception is encountered.
     */
    @Override
    public void removeRequiresApproval(int groupId, List reqApprList, boolean bRemoveMembers)
        throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.removeRequiresApproval";
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
        	con = DBUtil.getConnection(poolName, false, 2);
			for (int i = 0; i < reqApprList.size(); i++) {
				RequiresApprovalBean reqAppr = (RequiresApprovalBean)reqApprList.get(i);
				// Use the bRemoveMembers flag to determine whether to remove all of the settings, or just the ones at the group level. 
		        if (bRemoveMembers == true)
		        {
		        	stmt = DBUtil.prepareStatement(con, SQL_REMOVE_GROUP_REQ_APPR);
		        }
		        else
		        {
		        	stmt = DBUtil.prepareStatement(con, SQL_REMOVE_GROUP_REQ_APPR_NO_MEMBERS);
		        } 
				stmt.setString(1, reqAppr.getOperationName());
				stmt.setInt(2, groupId);
				// Use the bRemoveMembers flag to determine whether to remove all of the settings, or just the ones at the group level. 
		        if (bRemoveMembers == true)
		        {
		        	DBUtil.executeUpdate(stmt, SQL_REMOVE_GROUP_REQ_APPR);
		        }
		        else
		        {
		        	DBUtil.executeUpdate(stmt, SQL_REMOVE_GROUP_REQ_APPR_NO_MEMBERS);
		        }
				DBUtil.closeStatement(stmt);
				stmt = null;
			}
			DBUtil.commit(con);
        }catch (EntitlementException entExc) {
				DBUtil.rollback(con);
				throw new EntitlementException(entExc);
		} catch (Exception ex) {
			DBUtil.rollback(con);
			throw new EntitlementException(ex, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
    }
    
    
    /**
     * Sets the requires approval setting for a particular member
     * of a particular group.
     *
     * @param member and ArrayList of RequiresApprovalBeans
     * @exception EntitlementException is thrown if an SQL exception is encountered.
     */
    @Override
    public void setRequiresApprovalSettings(EntitlementGroupMember member, List reqApprList)
        throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.setRequiresApprovalSettings";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
        	con = DBUtil.getConnection(poolName, false, 2);
        	for (int i = 0; i < reqApprList.size(); i++) {
				RequiresApprovalBean reqAppr = (RequiresApprovalBean)reqApprList.get(i);
				stmt = DBUtil.prepareStatement(con, SQL_ADD_REQ_APPR);
				int reqApprId = DBUtil.getNextId(con, getDbType(), REQ_APPR_ID);
				reqAppr.setReqApprId(reqApprId);
				stmt.setInt(1, reqAppr.getReqApprId());
				stmt.setString(2, reqAppr.getOperationName());
				// Group id and member id, type and subtype come from the member, not from the
				// beans; only operation name and object fields are taken from each bean.
				stmt.setInt(3, member.getEntitlementGroupId());
				stmt.setString(4, member.getId());
				stmt.setString(5, member.getMemberType());
				stmt.setString(6, member.getMemberSubType());
				stmt.setString(7, reqAppr.getObjectType());
				stmt.setString(8, reqAppr.getObjectId());

				DBUtil.executeUpdate(stmt, SQL_ADD_REQ_APPR);
				DBUtil.closeStatement(stmt);
				stmt = null;
			}
        	DBUtil.commit(con);
        } catch (EntitlementException entExc) {
			DBUtil.rollback(con);
			throw new EntitlementException(entExc);
		} catch (Exception ex) {
			throw new EntitlementException(ex, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
    }
    
    /**
     * remove the requires approval setting for a particular member
     * of a particular group. 
     *
     * @param member and ArrayList of RequiresApprovalBeans
     * @exception EntitlementException is thrown if an SQL exception is encountered.
     */
    @Override
    public void removeRequiresApproval(EntitlementGroupMember member, List reqApprList)
        throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.removeRequiresApproval";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
        	con = DBUtil.getConnection(poolName, false, 2);
        	for (int i = 0; i < reqApprList.size(); i++) {
				RequiresApprovalBean reqAppr = (RequiresApprovalBean)reqApprList.get(i);
				// Rows are matched by operation name plus member id, type and subtype; object type
				// and id are not part of the match, so all object rows for that operation go.
				stmt = DBUtil.prepareStatement(con, SQL_REMOVE_MEMBER_REQ_APPR);
				stmt.setString(1, reqAppr.getOperationName());
				stmt.setString(2, member.getId());
				stmt.setString(3, member.getMemberType());
				stmt.setString(4, member.getMemberSubType());
				DBUtil.executeUpdate(stmt, SQL_REMOVE_MEMBER_REQ_APPR);
				DBUtil.closeStatement(stmt);
				stmt = null;
			}
        	DBUtil.commit(con);
        }catch (EntitlementException entExc) {
			DBUtil.rollback(con);
			throw new EntitlementException(entExc);
		} catch (Exception ex) {
			DBUtil.rollback(con);
			throw new EntitlementException(ex, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt);
		}
    }
    
    /**
     * Not implemented; always returns false.
     *
     * @param beanToTest a requires approval bean to be checked.
     */
    @Override
    public boolean checkRequiresApprovalIsValid(RequiresApprovalBean beanToTest)
    {
    	return false;
    }
    
    
    @Override
    public RequiresApprovalBean getRequiresApprovalSetting(RequiresApprovalSearchBean searchBean)
            throws EntitlementException {
    	
    	String thisMethod = "RequiresApprovalAdapter.cumulativeRequiresApprovalSettings";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RequiresApprovalBean bean = null;

		try {
			con = DBUtil.getConnection(poolName, true, 2);
			StringBuffer queryBuff = null;
			// Both branches add the object id and type conditions through makeStatement; only the
			// base query and its leading parameters differ.
			if (searchBean.isSearchUsers()) {
				queryBuff = new StringBuffer(SQL_GET_MEMBER_REQ_APPR_SETTING);
				stmt = makeStatement(queryBuff, con, searchBean);
				rs = DBUtil.executeQuery(stmt, queryBuff.toString());
			}
			else {
				queryBuff = new StringBuffer(SQL_GET_GROUP_REQ_APPR_SETTING);
				stmt = makeStatement(queryBuff, con, searchBean);
				rs = DBUtil.executeQuery(stmt, queryBuff.toString());
			}
			
			// When several rows match, the bean from the last row read is returned; null is
			// returned when no row matches.
			while (rs.next()) {
				bean = processReqApprRS(rs);
			}
		} catch (EntitlementException entExc) {
			throw new EntitlementException(entExc);
		} catch (Exception e) {
			throw new EntitlementException(e, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt, rs);
		}
		return bean;
	}
    
    /**
     * Gets all the requires approval settings of a member, or of the group itself when the member has no id.
     *
     * @param member the member or group to get the settings for
     * @return the RequiresApprovalBeans that were found
     * @exception EntitlementException is thrown if an SQL exception is encountered.
     */

	@Override
	public ArrayList<RequiresApprovalBean> getRequiresApprovalSettings(
			EntitlementGroupMember member) throws EntitlementException {

		String thisMethod = "RequiresApprovalAdapter.getRequiresApprovalSettings";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RequiresApprovalBean> results = new ArrayList<RequiresApprovalBean>();

		try {
			con = DBUtil.getConnection(poolName, true, 2);
			StringBuffer queryBuff = null;
			// A member with an id is searched by member. Otherwise a non-zero group id selects
			// that group's group-level rows. With neither, no query runs and an empty list is
			// returned.
			if (member.getId() != null) {
				queryBuff = new StringBuffer(SQL_GET_MEMBER_REQ_APPR_SETTING_ALL);
				stmt = DBUtil.prepareStatement(con, queryBuff.toString());
				stmt.setString(1, member.getId());
				stmt.setString(2, member.getMemberType());
				stmt.setString(3, member.getMemberSubType());
			}
			else if (member.getEntitlementGroupId() != 0) {
				queryBuff = new StringBuffer(SQL_GET_GROUP_REQ_APPR_SETTING_ALL);
				stmt = DBUtil.prepareStatement(con, queryBuff.toString());
				stmt.setInt(1, member.getEntitlementGroupId());
			}

			if (stmt != null) {
				rs = DBUtil.executeQuery(stmt, queryBuff.toString());

				while (rs.next()) {
					results.add(processReqApprRS(rs));
				}
			}
		} catch (EntitlementException entExc) {
			throw new EntitlementException(entExc);
		} catch (Exception e) {
			throw new EntitlementException(e, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt, rs);
		}

		return results;
	}
    
    /**
     * * Creates the single find statement, used for both the group only (no members) and the member find statements.
     * create the PreparedStatement object
     * @param queryBuff the sql statement header without search parameters
     * @param conn the Connection to the database
     * @param searchBean The RequiresApprovalSearchBean that contains the search parameters
     * @return PreparedStatement object to use.
     */

	protected PreparedStatement makeStatement(StringBuffer queryBuff,
			Connection conn, RequiresApprovalSearchBean searchBean)
			throws Exception {
		
		List paramValues = new ArrayList();
		PreparedStatement stmt = null;

		// A null object id or type becomes "is null" instead of a bound parameter, since "= ?"
		// with a null value matches no row. paramValues is filled in the same order the conditions
		// are appended, which the binding loop below relies on.
		queryBuff.append(" AND ");
		if (searchBean.getObjectId() == null) {
			queryBuff.append("object_id is null");
		} else {
			paramValues.add(searchBean.getObjectId());
			queryBuff.append("object_id = ?");
		}
		queryBuff.append(" AND ");
		if (searchBean.getObjectType() == null) {
			queryBuff.append("object_type is null");
		} else {
			paramValues.add(searchBean.getObjectType());
			queryBuff.append("object_type = ?");
		}
		
		stmt = DBUtil.prepareStatement(conn, queryBuff.toString());

		// Object parameters follow the fixed ones, so they start after the last fixed index. For
		// example, a member search with both object id and type set binds member id, type, subtype
		// and operation name to 1 to 4, object id to 5 and object type to 6. A group search binds
		// them to 3 and 4.
		int paramCount = 0;
		if (searchBean.isSearchUsers()) {
			stmt.setString(1, searchBean.getMemberId());
			stmt.setString(2, searchBean.getMemberType());
			stmt.setString(3, searchBean.getMemberSubType());
			stmt.setString(4, searchBean.getOperationName());
			paramCount = 5;
		} else {
			stmt.setInt(1, searchBean.getGroupId());
			stmt.setString(2, searchBean.getOperationName());
			paramCount = 3;
		}

		if (!(paramValues.isEmpty())) {
			for (int i = 0; i < paramValues.size(); i++) {
				stmt.setString(paramCount, (String) paramValues.get(i));
				paramCount++;
			}
		}

		return stmt;
	}

    /**
     * Takes the data from the result set and puts it into a requires approval object.
     *
     * @param rs the ResultSet returned by the search query
     * @return the single RequiresApprovalBean constructed from the result set
     */
    protected RequiresApprovalBean processReqApprRS(ResultSet rs)
        throws Exception
    {
        // Column positions follow the SELECT order shared by all SQL_GET_*_REQ_APPR_SETTING
        // queries; changing that column list requires changing these indexes too. A null group id
        // column reads as 0 through getInt.
        RequiresApprovalBean bean = new RequiresApprovalBean();
        bean.setReqApprId(rs.getInt(1));
        bean.setGroupId(rs.getInt(2));
        bean.setMemberId(rs.getString(3));
        bean.setMemberType(rs.getString(4));
        bean.setMemberSubType(rs.getString(5));
        bean.setOperationName(rs.getString(6));
        bean.setObjectType(rs.getString(7));
        bean.setObjectId(rs.getString(8));
        return bean;
    }
    
 
    /**
     * Loads the database properties for the requires approval types. Creates an object that contains a list of the
     * types and a map of their property names and values.
     *
     * @return A ReqApprTypePropertyLists object.
     * @throws EntitlementException thrown if a database exception occurs.
     */
    private ReqApprTypePropertyLists getReqApprTypeProps() throws EntitlementException
    {
        String thisMethod = "RequiresApprovalAdapter.getReqApprTypeProps";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
        
		
		ReqApprTypePropertyLists typeProps = null;
        try 
        {
			con = DBUtil.getConnection(poolName, true, 2);
        	
            String dbType = ConnectionPool.getDBType (poolName);
            // Only the "ORACLE:THIN" and "ORACLE:OCI8" pool types use the variant with the (+)
            // join marker; every other type uses the plain left join.
            if (dbType.equalsIgnoreCase("ORACLE:THIN")||dbType.equalsIgnoreCase("ORACLE:OCI8"))
            {
            	stmt = DBUtil.prepareStatement(con, SQL_GET_REQ_APPR_TYPE_PROPS_ORACLE);
            	rs = DBUtil.executeQuery(stmt, SQL_GET_REQ_APPR_TYPE_PROPS_ORACLE);
            }
            else
            {
            	stmt = DBUtil.prepareStatement(con, SQL_GET_REQ_APPR_TYPE_PROPS);
            	rs = DBUtil.executeQuery(stmt, SQL_GET_REQ_APPR_TYPE_PROPS);
            }
                
            typeProps = new ReqApprTypePropertyLists();    
            ReqApprTypePropertyList currentType = null;
            while (rs.next())
            {
                String opName = rs.getString (1);
                String propName = rs.getString (2);
                String propValue = rs.getString (3);
                // Rows must arrive sorted by operation name, because a new property list is
                // started each time the name changes; unsorted rows would split one type into
                // several lists.
                if ( (currentType == null || !currentType.getOperationName().equals(opName)) )
                {
                    currentType = new ReqApprTypePropertyList (opName);
                    typeProps.add(currentType);
                }
                // The left join yields one row with null property columns for a type with no
                // properties, so the type is still listed but gets no entries.
                if (propName != null)
                    currentType.addProperty (propName, propValue);
            }
        }
		 catch (EntitlementException entExc) {
				throw new EntitlementException(entExc);
		} catch (Exception ex) {
			throw new EntitlementException(ex, thisMethod,
					2);
		} finally {
			DBUtil.closeAll(poolName, con, stmt,rs);
		}
        
        return typeProps;
    }
    
	public void setRequiresApproval(boolean approval) {
	}
	

    //***************************************************
    //Methods - Getters and Setters
    //***************************************************
    

    //The list of req appr types names.
    private Map _reqApprMap;
    //The map of req appr type properties.
    private ReqApprTypePropertyLists _reqApprPropsCache;

	public Map getReqApprMap() {
		return _reqApprMap;
	}

	public void setReqApprMap(Map map) {
		_reqApprMap = map;
	}

	public ReqApprTypePropertyLists getReqApprPropsCache() {
		return _reqApprPropsCache;
	}

	public void setReqApprPropsCache(ReqApprTypePropertyLists propsCache) {
		_reqApprPropsCache = propsCache;
	}

}
