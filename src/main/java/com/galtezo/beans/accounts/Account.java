/*
 * A plain bean pairing an account ID with its bank's routing number.
 */
package com.galtezo.beans.accounts;

import java.io.Serializable;

/**
 * A bank account, identified by its account ID and the routing number of its bank.
 */
public class Account implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String, behind accessors named getID and setID.
     */
    private String id;
    private String routingNum;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getRoutingNum() {
        return routingNum;
    }

    public void setRoutingNum(String routingNum) {
        this.routingNum = routingNum;
    }
}
