/*
 * Serializable message passed between cache nodes; the command set at construction decides which
 * other fields the receiver reads. The two constructors fill either the cache id or the business
 * id, and setters add uids, keys or an ExecuteOperation afterwards.
 */
package com.sap.banking.common.cache.beans;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message between cache nodes. The command tells what to do: 1 enable and 2 disable the cache
 * named by cacheId; for the local cache 3 remove a business, 4 delete users, 5 delete user data,
 * 6 delete business data and 7 clear all, using bid, uids and keys. A multi-cluster
 * synchronization message carries an {@link ExecuteOperation} instead.
 */
public class CacheNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no setter, so only the constructors set it. The no-argument form leaves it at 0, which
     * matches no command.
     */
    private int command;
    private String cacheId;
    private int bid;
    private int[] uids;
    private int[] keys;
    private ExecuteOperation executeOperation;

    public CacheNotification() {
    }

    public CacheNotification(int command, String cacheId) {
        this.command = command;
        this.cacheId = cacheId;
    }

    public CacheNotification(int command, int bid) {
        this.command = command;
        this.bid = bid;
    }

    public int getCommand() {
        return command;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public int getBid() {
        return bid;
    }

    public int[] getUids() {
        return uids;
    }

    /**
     * The array is stored by reference, so changing it after this call also changes the
     * notification.
     */
    public void setUids(int[] uids) {
        this.uids = uids;
    }

    public int[] getKeys() {
        return keys;
    }

    public void setKeys(int[] keys) {
        this.keys = keys;
    }

    public ExecuteOperation getExecuteOperation() {
        return executeOperation;
    }

    public void setExecuteOperation(ExecuteOperation executeOperation) {
        this.executeOperation = executeOperation;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents of uids and keys, and prints null for an unset
        // array.
        return "CacheNotification[command=" + command + ", cacheId=" + cacheId + ", bid=" + bid
                + ", uids=" + Arrays.toString(uids) + ", keys=" + Arrays.toString(keys)
                + ", executeOperation=" + executeOperation + "]";
    }
}
