/*
 * Reads the IDs of global messages for the user's bank and a record type, optionally filtered by
 * status. The SQL is built first, with one placeholder per status. A read-committed connection
 * from the inherited pool then binds the bank ID, the record type and the statuses in that order.
 * Each row becomes a GlobalMessage holding only its ID.
 */
package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.messages.GlobalMessage;
import com.galtezo.beans.messages.GlobalMessageSearchCriteria;
import com.galtezo.beans.messages.GlobalMessages;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.MessageAdapter;
import com.galtezo.efs.adapters.profile.util.Profile;
import com.galtezo.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

/**
 * Message adapter on the program's database: the global messages of the banks (GLOBAL_MSG, one
 * row per message with its bank, record type and status).
 */
public class MessageAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements MessageAdapter {

    private static final String SQL_GET_GLOBAL_MESSAGES = "select GLOBAL_MSG_ID from GLOBAL_MSG"
            + " where BANK_ID = ? and RECORD_TYPE = ?";

    /**
     * The messages of the user's bank with the criteria's record type and, when the criteria give
     * statuses, one of those statuses, in the order of their ids.
     */
    @Override
    public GlobalMessages getGlobalMessages(SecureUser secureUser, GlobalMessageSearchCriteria criteria, HashMap extra)
            throws ProfileException {
        String thisMethod = "MessageAdapter.getGlobalMessages";
        // A null criteria throws NullPointerException here, outside the try, so it never reaches
        // handleError.
        List<String> statuses = criteria.getStatuses();
        StringBuilder sql = new StringBuilder(SQL_GET_GLOBAL_MESSAGES);
        // The placeholders are built to match the list. For example, three statuses give " and
        // STATUS in (?, ?, ?)", and a null or empty list adds no filter at all.
        if (statuses != null && !statuses.isEmpty()) {
            sql.append(" and STATUS in (?");
            for (int i = 1; i < statuses.size(); i++) {
                sql.append(", ?");
            }
            sql.append(')');
        }
        sql.append(" order by GLOBAL_MSG_ID");
        GlobalMessages messages = new GlobalMessages();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);
            stmt = DBUtil.prepareStatement(con, sql.toString());
            // The index must follow the SQL order: 1 is the bank, 2 the record type, and 3 onwards
            // the statuses in list order.
            int i = 1;
            stmt.setString(i++, secureUser.getBankID());
            stmt.setInt(i++, criteria.getRecordType());
            // An empty list passes this check but binds nothing, which agrees with the SQL having
            // no status placeholders.
            if (statuses != null) {
                for (String status : statuses) {
                    stmt.setString(i++, status);
                }
            }
            rs = DBUtil.executeQuery(stmt, sql.toString());
            while (rs.next()) {
                GlobalMessage message = new GlobalMessage();
                message.setGlobalMsgID(rs.getString("GLOBAL_MSG_ID"));
                messages.add(message);
            }
        } catch (Exception ex) {
            // The method label goes with the error. The list is returned only when handleError
            // returns instead of throwing.
            Profile.handleError(ex, thisMethod);
        } finally {
            DBUtil.closeAll(super.poolName, con, stmt, rs);
        }
        return messages;
    }
}
