/*
 * Serializable bean for a positive-pay account's ID and routing number, both null until set and
 * stored exactly as passed.
 */
package com.galtezo.beans.positivepay;

import java.io.Serializable;

/**
 * A positive-pay account, identified by its account ID and routing number.
 */
public class PPayAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountID;
    private String routingNumber;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getRoutingNumber() {
        return routingNumber;
    }

    public void setRoutingNumber(String routingNumber) {
        this.routingNumber = routingNumber;
    }
}
