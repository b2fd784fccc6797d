package com.galtezo.beans.accountgroups;

import java.io.Serializable;

/**
 * A group of accounts of a business, with its ID and the business directory ID it belongs to.
 */
public class BusinessAccountGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int busDirId;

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
}
