/*
 * Resolves the local host name and address once and shares them through a lazily created
 * singleton. toString renders the pair as name/address.
 */
package com.sap.banking.common.beans;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The details of this server (host name and address), taken once on first use.
 */
public final class ServerDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile ServerDetails instance;

    private final String hostName;
    private final String hostAddress;

    private ServerDetails() {
        String name;
        String address;
        try {
            InetAddress local = InetAddress.getLocalHost();
            name = local.getHostName();
            address = local.getHostAddress();
        } catch (UnknownHostException e) {
            name = "localhost";
            address = "127.0.0.1";
        }
        this.hostName = name;
        this.hostAddress = address;
    }

    /**
     * The details of this server.
     */
    public static ServerDetails getInstance() {
        if (instance == null) {
            synchronized (ServerDetails.class) {
                if (instance == null) {
                    instance = new ServerDetails();
                }
            }
        }
        return instance;
    }

    @Override
    public String toString() {
        return hostName + "/" + hostAddress;
    }
}
