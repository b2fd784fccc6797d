/*
 * Carries only a profile id, which defaults to 0, as a serializable bean.
 */
package com.sap.banking.common.endpoint.v1_0.beans;

import java.io.Serializable;

/**
 * The logged-on user as the endpoints of version 1.0 pass it to the services.
 */
public class SecureUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private int profileId;

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
}
