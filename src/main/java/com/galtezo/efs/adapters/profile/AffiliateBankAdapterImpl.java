/*
 * Loads affiliate banks from the database: either all of them ordered by ID, or the one with a
 * given ID. Both public methods pass a method label, an SQL string and an optional ID to one
 * private reader. The reader takes a read connection from the pool named by the inherited
 * poolName, binds the ID only when present and maps each row to an AffiliateBank.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.affiliatebank.AffiliateBank;
import com.galtezo.beans.affiliatebank.AffiliateBanks;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.annotations.ProfileAdapterComponent;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.AffiliateBankAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Reads the affiliate banks from the affiliate_bank table.
 */
@ProfileAdapterComponent
public class AffiliateBankAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements AffiliateBankAdapter {

    private static final String SQL_GET_BANKS = "SELECT affiliate_bank_id, affiliate_bank_name FROM affiliate_bank ORDER BY affiliate_bank_id";

    private static final String SQL_GET_BANK = "SELECT affiliate_bank_id, affiliate_bank_name FROM affiliate_bank WHERE affiliate_bank_id = ?";

    @Override
    public AffiliateBanks getAffiliateBankNames(SecureUser sUser) throws ProfileException {
        // Passing a null ID leaves the statement with no bound parameter, which matches
        // SQL_GET_BANKS having no placeholder.
        return read("AffiliateBankAdapterImpl.getAffiliateBankNames", SQL_GET_BANKS, null);
    }

    /**
     * The affiliate bank with the ID, or null when there is none.
     */
    @Override
    public AffiliateBank getAffiliateBankByID(SecureUser sUser, int affiliateBankID, HashMap extra) throws ProfileException {
        AffiliateBanks banks = read("AffiliateBankAdapterImpl.getAffiliateBankByID", SQL_GET_BANK, affiliateBankID);
        // A missing row gives an empty list, mapped here to null. If several rows matched, only
        // the first would be returned.
        return banks.isEmpty() ? null : banks.get(0);
    }

    private AffiliateBanks read(String method, String sql, Integer affiliateBankID) throws ProfileException {
        AffiliateBanks banks = new AffiliateBanks();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getUCReadConnectionIfSupported(poolName);
            stmt = DBUtil.prepareStatement(con, sql);
            // The Integer is unboxed only when non-null, so the call without an ID skips binding
            // and cannot throw NullPointerException here.
            if (affiliateBankID != null) {
                stmt.setInt(1, affiliateBankID);
            }
            rs = DBUtil.executeQuery(stmt, sql);
            while (rs.next()) {
                AffiliateBank bank = new AffiliateBank();
                bank.setAffiliateBankID(rs.getInt("affiliate_bank_id"));
                bank.setAffiliateBankName(rs.getString("affiliate_bank_name"));
                banks.add(bank);
            }
        } catch (Exception e) {
            // Any exception, including one from getting the connection, is wrapped with the
            // caller's label and code 1. The partly filled list is then never returned.
            throw new ProfileException(method, 1, "Reading the affiliate banks failed", e);
        } finally {
            // Runs on success and failure alike, so the connection, statement and result set go
            // back to the pool even when the method throws.
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
        return banks;
    }
}
