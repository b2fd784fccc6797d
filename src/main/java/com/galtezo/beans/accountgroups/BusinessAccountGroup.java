/*
 * A plain bean that AccountGroupAdapterImpl fills from the joined group and account rows and reads
 * back when writing them.
 */
package com.galtezo.beans.accountgroups;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of accounts of a business, with its ID, name, account IDs and the business directory ID it
 * belongs to.
 */
public class BusinessAccountGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int busDirId;
    private String name;
    /**
     * Starts as an empty list, so callers can add to getAccountIds directly, as getAccountGroups
     * does. setAccountIds may replace it, even with null, which addAccounts treats as no accounts.
     */
    private ArrayList<String> accountIds = new ArrayList<String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBusDirId() {
        return busDirId;
    }

    public void setBusDirId(int busDirId) {
        this.busDirId = busDirId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The IDs of the accounts in the group. */
    public ArrayList<String> getAccountIds() {
        // Returns the live list, not a copy.
        return accountIds;
    }

    public void setAccountIds(ArrayList<String> accountIds) {
        this.accountIds = accountIds;
    }
}
