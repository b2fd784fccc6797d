/*
 * Gives the endpoint mappers a shared conversion from the endpoint user to the service user.
 */
package com.sap.banking.common.endpoint.mapper;

import com.sap.banking.common.endpoint.v1_0.beans.SecureUser;

/**
 * Base of the endpoint mappers, which map the endpoints' request beans to the service beans.
 */
public abstract class BaseMapper {

    /**
     * Maps the endpoint's user to the user bean the services take.
     */
    public com.galtezo.beans.SecureUser mapSecureUserRequestBean(SecureUser secureUser) {
        // Only the profile id is copied, and every other field keeps its default; a null input
        // throws NullPointerException.
        com.galtezo.beans.SecureUser sUser = new com.galtezo.beans.SecureUser();
        sUser.setProfileID(secureUser.getProfileId());
        return sUser;
    }
}
