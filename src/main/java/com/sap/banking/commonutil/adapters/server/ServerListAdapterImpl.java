/*
 * Records which servers run which module in the server_list table and reads them back by module.
 * initialize registers the injected DataSource with ConnectionPool under the configured database
 * type and keeps the returned pool name. Both data methods use that pool name to get and release
 * connections through DBUtil, so initialize must run before either of them. addServerToDBList
 * inserts a server/module pair only when a lookup finds it absent, and getServerList collects the
 * server ids for one module; both log database errors instead of passing them to the caller.
 */
package com.sap.banking.commonutil.adapters.server;

import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.commonutil.adapters.interfaces.ServerListAdapter;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerListAdapterImpl implements ServerListAdapter
{
 
    /**
     * Used only as an existence check: the caller looks at whether any row comes back, not at its
     * contents.
     */
    private static final String SQL_GET_SERVERS = "select server_id from server_list where server_id = ? and module_id = ?";

    private static final String SQL_GET_SERVERS_BY_MODULE = "select server_id from server_list where module_id = ?";

    private static final String SQL_PUT_SERVERS_AND_MODULE = "insert into server_list (server_id, module_id) values (?, ?)";

    /**
     * Set from ConnectionPool's registration result and null until initialize runs.
     */
    private String poolName = null;

    private static final String DB_TYPE = "dbType";
    private boolean initialized = false;

    private static Logger logger = LoggerFactory.getLogger(ServerListAdapterImpl.class);
    @Autowired
    private DatasourceConfigService datasourceConfigService;
    @Autowired
    DataSource dataSource;
    
    public String getDbType(){
    	return datasourceConfigService.getDbType();
    }
    
    public void initialize() throws Exception
    {
		String dbType = getDbType();
    	poolName = ConnectionPool.registerDataSource(dataSource, dbType);
        initialized = true;
    }

    @Override
    public void addServerToDBList(String serverID, String moduleName) {
        String thisMethod = "ServerListAdapterImpl.addServerToDBList(serverID,moduleName)";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists;

        try {
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
                                                
            stmt = DBUtil.prepareStatement(con, SQL_GET_SERVERS);
            
            stmt.setString(1, serverID);
            stmt.setString(2, moduleName);
            
            rs = DBUtil.executeQuery(stmt, SQL_GET_SERVERS); // See if this server does not already exist in server list                                
                                                             
            // True when at least one row already matches this server and module, which skips the
            // insert.
            exists = rs.next();
            DBUtil.closeResultSet(rs);
            // Nulled after closing so the closeAll in finally is not handed a result set that is
            // already closed.
            rs = null;
            
            if (!exists)
            {
                // The lookup statement is closed before the variable is reused, because closeAll
                // in finally only sees the insert statement.
                DBUtil.closeStatement(stmt);
                stmt = DBUtil.prepareStatement(con, SQL_PUT_SERVERS_AND_MODULE);                
                stmt.setString(1, serverID);
                stmt.setString(2, moduleName);
                
                DBUtil.executeUpdate(stmt, SQL_PUT_SERVERS_AND_MODULE);
            }
			
        } catch (Exception e) {
        	// The error is logged and not rethrown, so the caller gets no signal that the pair may
        	// not have been stored.
        	logger.error(thisMethod+"--> "+e.getMessage(), e);
        } finally {
            DBUtil.closeAll(poolName, con, stmt, rs);
        }        
    }  

    public List<String> getServerList(String moduleName) throws Exception 
	{
        String thisMethod = "ServerListAdapterImpl.getServerList(moduleName)";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null until the first row arrives, so a module with no servers yields null rather
        // than an empty list.
        List<String> serverList = null;

        try {
            con = DBUtil.getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
                                                
            stmt = DBUtil.prepareStatement(con, SQL_GET_SERVERS_BY_MODULE);
            
            stmt.setString(1, moduleName);
            
            rs = DBUtil.executeQuery(stmt, SQL_GET_SERVERS_BY_MODULE);
                                                             
            while (rs.next())
            {
                String serverName = rs.getString("server_id");
                
                if (serverList == null)
                    serverList = new ArrayList<String>();
                    
                serverList.add(serverName);                
            }
			
        } catch (Exception e) {
        	// Logged and not rethrown, despite the throws clause, so a failure partway leaves
        	// whatever was collected.
        	logger.error(thisMethod+"--> "+e.getMessage(), e);
        } finally {
            DBUtil.closeAll(poolName, con, stmt, rs);
        } 
       
        // For example, rows s1 and s2 give [s1, s2], while no rows or a failure before the first
        // row give null.
        return serverList;
    }  

}
