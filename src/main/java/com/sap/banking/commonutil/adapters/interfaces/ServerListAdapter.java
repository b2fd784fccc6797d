package com.sap.banking.commonutil.adapters.interfaces;

/**
 * Records the servers of the installation in the database.
 */
public interface ServerListAdapter {

    /**
     * Adds the server (cluster group) to the list of servers of the module.
     */
    void addServerToDBList(String serverID, String moduleName);
}
