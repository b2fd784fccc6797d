/*
 * Declares queries about this node and its cluster: the multi-cluster flag, the cluster name, and
 * the node's address on its own or with its port.
 */
package com.sap.banking.common.cluster.interfaces;

/**
 * Information about the cluster this node belongs to.
 */
public interface ClusterService {

    /**
     * @return true if several clusters run together (multi-cluster environment) and must be kept
     *         in sync
     */
    boolean isMCEMode();

    String getCurrentClusterName() throws Exception;

    String getLocalNodeIPAddress() throws Exception;

    /**
     * @return this node's address and port, as "ip:port"
     */
    String getLocalNodeIdentifier() throws Exception;
}
