/*
 * Declares register reads and writes keyed by user, register ID and category ID.
 * getRegisterTransactions works by filling the list it is given instead of returning a new one.
 * Its criteria travel in that list's first transaction.
 */
package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.DateTime;
import com.galtezo.beans.SecureUser;
import com.galtezo.beans.register.Budget;
import com.galtezo.beans.register.RegisterTransaction;
import com.galtezo.beans.register.RegisterTransactions;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.util.Date;
import java.util.Map;

/**
 * Profile adapter for the account register: register transactions, their categories and
 * category budgets.
 */
public interface RegisterAdapter {

    /**
     * @return the number of register transactions between the dates, per directory (user) id
     */
    Map<String, Integer> getRegisterTransactionsCountByUser(SecureUser secureUser, Date fromDate, Date toDate)
            throws ProfileException;

    /**
     * Fills the list with the user's register transactions between the dates that match the
     * criteria held in the list's first transaction.
     */
    void getRegisterTransactions(RegisterTransactions registerTransactions, DateTime fromDate, DateTime toDate,
            boolean allTransactions, SecureUser secureUser) throws ProfileException;

    /**
     * Receives only the transaction bean, so everything the update needs comes from it. Nothing is
     * returned.
     */
    void updateRegisterTransactionCategoryId(RegisterTransaction registerTransaction) throws ProfileException;

    /**
     * @return the directory (user) id that owns the register
     */
    int getDirectoryId(int registerId) throws ProfileException;

    /**
     * The category ID, the acting user and the budget bean are passed separately.
     */
    void addRegisterCategoryBudget(int categoryId, SecureUser secureUser, Budget budget) throws ProfileException;
}
