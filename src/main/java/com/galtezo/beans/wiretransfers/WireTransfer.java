/*
 * Carries the source side of a wire transfer as a serializable bean: two plain string properties,
 * the account ID and routing number, set and read with no checks, so either may be null.
 */
package com.galtezo.beans.wiretransfers;

import java.io.Serializable;

/**
 * A wire transfer, with the account ID and routing number of the account it is sent from.
 */
public class WireTransfer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fromAccountID;
    private String fromAccountRoutingNum;

    public String getFromAccountID() {
        return fromAccountID;
    }

    public void setFromAccountID(String fromAccountID) {
        this.fromAccountID = fromAccountID;
    }

    public String getFromAccountRoutingNum() {
        return fromAccountRoutingNum;
    }

    public void setFromAccountRoutingNum(String fromAccountRoutingNum) {
        this.fromAccountRoutingNum = fromAccountRoutingNum;
    }
}
