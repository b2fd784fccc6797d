/*
 * Adds three string properties to ExtendABean, whose named attribute map carries any further
 * values.
 */
package com.galtezo.beans.billpay;

import com.galtezo.beans.ExtendABean;

/**
 * A bill payment payee as linked to a customer: its ID, the ID the host knows it by, and the
 * customer's nick name for it. Extended customer_payee columns travel as extended attributes.
 */
public class Payee extends ExtendABean {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Set independently of id; neither value is checked against or derived from the other.
     */
    private String hostID;
    private String nickName;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getHostID() {
        return hostID;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
