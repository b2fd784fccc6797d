package com.galtezo.util.logging;

/**
 * Generates the unique tracking IDs of transactions, prefixed with the server ID.
 */
public interface TrackingIDGeneratorInterface {

    /**
     * Sets the server ID that prefixes every generated ID.
     */
    void initialize(String serverID);

    /**
     * The next unique tracking ID.
     */
    String GetNextID();
}
