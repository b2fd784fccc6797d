/*
 * Fetches one business row by its ID and maps its business, bank and affiliate bank IDs into a new
 * Business. It returns null when no row matches.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.business.Business;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.annotations.ProfileAdapterComponent;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.BusinessAdapter;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Reads the businesses from the business table.
 */
@ProfileAdapterComponent
public class BusinessAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements BusinessAdapter {

    private static final String SQL_GET_BUSINESS = "SELECT business_id, bank_id, affiliate_bank_id FROM business WHERE business_id = ?";

    @Override
    public Business getBusiness(int businessId) throws ProfileException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getUCReadConnectionIfSupported(poolName);
            stmt = DBUtil.prepareStatement(con, SQL_GET_BUSINESS);
            stmt.setInt(1, businessId);
            rs = DBUtil.executeQuery(stmt, SQL_GET_BUSINESS);
            // Returning from inside the try still runs the finally block, so the resources are
            // closed on the no-row path too.
            if (!rs.next()) {
                return null;
            }
            Business business = new Business();
            business.setId(rs.getInt("business_id"));
            business.setBankId(rs.getString("bank_id"));
            // A NULL affiliate_bank_id reads as 0, because ResultSet.getInt returns 0 for SQL
            // NULL.
            business.setAffiliateBankID(rs.getInt("affiliate_bank_id"));
            return business;
        } catch (Exception e) {
            // Every failure is wrapped in ProfileException with code 1 and the business ID in the
            // message.
            throw new ProfileException("BusinessAdapterImpl.getBusiness", 1, "Reading business " + businessId + " failed", e);
        } finally {
            DBUtil.closeAll(poolName, con, stmt, rs);
        }
    }
}
