package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.bankemployee.BankEmployee;
import com.galtezo.beans.bankemployee.BankEmployees;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

/**
 * Reads bank employees from the profile store.
 */
public interface BankEmployeeAdapter {

    /**
     * The bank employees that match the criteria set on the given employee.
     */
    BankEmployees getBankEmployeeList(SecureUser sUser, BankEmployee criteria) throws ProfileException;

    /**
     * The bank employee with the ID of the given employee.
     */
    BankEmployee getBankEmployeeById(BankEmployee employee) throws ProfileException;
}
