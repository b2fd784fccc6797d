package com.galtezo.efs.adapters.profile.interfaces;

import java.sql.Connection;

/**
 * Adapter for the customer payee rows of a user.
 */
public interface PayeeAdapter {

    /**
     * Deletes the customer payee rows of a directory ID on the given connection, all of them when
     * payeeId is null or empty.
     */
    void deleteCustomerPayeeTX(Connection con, int directoryId, String payeeId) throws Exception;
}
