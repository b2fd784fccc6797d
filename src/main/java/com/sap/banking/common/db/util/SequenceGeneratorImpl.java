/*
 * Reserves blocks of sequence numbers from the BPW_InternalIndices table for the int and long
 * sequence holders. The public reserveNextBatch picks a locking select for the configured database
 * type, opens a transaction where the database needs one, reads the current IndexValue and hands
 * off to a typed private overload. That overload advances the stored value by the holder's block
 * size, commits, and only then writes the old and new values into the holder. The row lock
 * therefore keeps two reservers of the same IndexName from claiming the same range. The factory
 * methods tie each new holder to this generator, which the holder calls back when its block runs
 * out.
 */
package com.sap.banking.common.db.util;

import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.ffs.interfaces.FFSException;
import com.galtezo.util.db.DBUtil;
import com.galtezo.util.db.PoolException;
import com.sap.banking.common.db.interfaces.SequenceGenerator;
import com.sap.banking.common.db.interfaces.SequenceHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceGeneratorImpl extends AbstractDataSourceHandllerAdapterImpl implements SequenceGenerator
{

    private static Logger logger = LoggerFactory.getLogger(SequenceGeneratorImpl.class);

    /**
     * Shared by both typed overloads; the row must already exist, since nothing here inserts it.
     */
    private final String updateSQL = "UPDATE BPW_InternalIndices SET IndexValue =? WHERE IndexName= ?";

    /**
     * Chooses the locking form of the select below; Oracle, DB2 and HANA share one because all use
     * FOR UPDATE.
     */
    private final int CONDITION_ORA_DB2 = 1;

    private final int CONDITION_MSSQL = 2;

    private final int CONDITION_ASE_ASA = 3;

    private final int CONDITION_POSTGRESQL = 4;

    public SequenceGeneratorImpl() throws PoolException{

    }
    
    @Override
	public <T> void reserveNextBatch(SequenceHolder<T> sequenceHolder) throws Exception 
	{
        Connection connection = null;
        
        PreparedStatement beginTranStmt = null;
        PreparedStatement queryStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet rset = null;

        int condition = 0;

        if ("ORACLE:THIN".equalsIgnoreCase(super.dbType) || "ORACLE:OCI8".equalsIgnoreCase(super.dbType)){
            condition = CONDITION_ORA_DB2;
        }
        else if ("DB2:APP".equalsIgnoreCase(super.dbType) || "DB2:UN2".equalsIgnoreCase(super.dbType) 
                || "DB2:NET".equalsIgnoreCase(super.dbType) || "DB2:AS390".equalsIgnoreCase(super.dbType)){
            condition = CONDITION_ORA_DB2;
        } 

        // This chain is separate from the one above, but the Oracle and DB2 names match nothing in
        // it, so their choice is kept.
        if ("HANA".equalsIgnoreCase(super.dbType))
        {
        	condition = CONDITION_ORA_DB2;
        }
        else if ("MSSQL:THIN".equalsIgnoreCase(super.dbType)){
            condition = CONDITION_MSSQL;
        }
        else if ("ASA".equalsIgnoreCase(super.dbType) || "ASE".equalsIgnoreCase(super.dbType)){
            condition = CONDITION_ASE_ASA;
        }
        else if ("POSTGRESQL".equalsIgnoreCase(super.dbType)){
            condition = CONDITION_POSTGRESQL;
        }

        try
        {
            //Get connection from the pool
            connection = DBUtil.getConnection(super.poolName, true, Connection.TRANSACTION_READ_COMMITTED);

            String selectSQL = "";

            if (CONDITION_ORA_DB2 == condition)
            {
                selectSQL = "SELECT IndexValue FROM BPW_InternalIndices WHERE IndexName = ? FOR UPDATE";
            }
            else if (CONDITION_MSSQL == condition)
            {
                // XLOCK takes an exclusive lock on the row read, the SQL Server counterpart of FOR
                // UPDATE.
                selectSQL = "SELECT IndexValue FROM BPW_InternalIndices WITH (XLOCK) WHERE IndexName = ?";
            }
            else if (CONDITION_POSTGRESQL == condition)
            {
                selectSQL = "SELECT IndexValue FROM BPW_InternalIndices WHERE IndexName = ? FOR UPDATE";
                // Turning auto-commit off keeps the select and the update in one transaction, so
                // the lock spans both and the commit below ends it.
                DBUtil.beginTransaction(connection);
            }
            else if (CONDITION_ASE_ASA == condition)
            {
                // HOLDLOCK keeps the lock until the transaction ends, and the explicit begin tran
                // makes that transaction cover both the select and the later update.
                selectSQL = "SELECT IndexValue FROM BPW_InternalIndices HOLDLOCK WHERE IndexName = ?";
                String beginTran = "begin tran";
                beginTranStmt = getStatement(connection, beginTran);
                DBUtil.execute(beginTranStmt, beginTran);
            }

            queryStatement = getStatement(connection, selectSQL);
            queryStatement.setString(1, sequenceHolder.getIndexName());

            rset = DBUtil.executeQuery(queryStatement, selectSQL);

            // A holder of any other type gets no reservation.
            if(sequenceHolder instanceof IntegerSequenceHolder){
                IntegerSequenceHolder intSH = (IntegerSequenceHolder) sequenceHolder;
                reserveNextBatch(connection, dbType, intSH, rset, updateStatement);
            }else if(sequenceHolder instanceof LongSequenceHolder){
                LongSequenceHolder longSH = (LongSequenceHolder) sequenceHolder;
                reserveNextBatch(connection, dbType, longSH, rset, updateStatement);
            }
        }
		catch (Throwable e)
		{
            DBUtil.rollback(connection);
			throw e;
		}
        finally
        {
            // Runs whether or not the reservation succeeded. The update statement is closed inside
            // the typed overloads, because assigning their parameter does not change this method's
            // variable.
            DBUtil.closeStatement(beginTranStmt);
            DBUtil.closeAll(queryStatement, rset);
            DBUtil.closeStatement(updateStatement);

            DBUtil.returnConnection(super.poolName, connection);
        }
    }

    private PreparedStatement getStatement(Connection conn, String sql) throws SQLException
    {
        return conn.prepareStatement(sql);
    }

    private void reserveNextBatch(Connection conn, String dbType,
            IntegerSequenceHolder sequenceHolder, ResultSet rset, PreparedStatement updateStatement) throws Exception 
    {
        int oldDBIndexVal = 0;

        // An empty result means there is no row for this IndexName, which is reported as an
        // Exception; no row is created.
        if (rset.next()) 
        {
            oldDBIndexVal = rset.getInt("IndexValue");

            int newDBIndexVal = oldDBIndexVal + sequenceHolder.getResBlockSize();

            // A negative sum means the int addition overflowed, and the sequence then restarts
            // from 0. For example, a stored 2147483640 plus 10 wraps, so the row becomes 10 and
            // the holder issues 1 through 10.
            if(newDBIndexVal < 0) {
                oldDBIndexVal = 0;
                newDBIndexVal = oldDBIndexVal + sequenceHolder.getResBlockSize();
            }

            updateStatement = getStatement(conn, updateSQL);
            int rows;
            try {
                updateStatement.setInt(1, newDBIndexVal);
                updateStatement.setString(2, sequenceHolder.getIndexName());

                rows = DBUtil.executeUpdate(updateStatement, updateSQL);
            } finally {
                DBUtil.closeStatement(updateStatement);
            }

            // Any count other than one updated row aborts before the commit, so the caller's catch
            // rolls back and the holder keeps its old range.
            if (rows != 1) {                
                logger.trace("IndexEntry.reserveNextBatchInt: Rows updated in BPW_InternalIndices table is not 1. Rows updated : " + rows);
                throw new FFSException("IndexEntry.reserveNextBatchInt: Rows updated in BPW_InternalIndices table is not 1. Rows updated : " + rows);                   
            }

            // The commit ends the transaction and releases the row lock taken by the select.
            conn.commit();

            // Set only after a successful commit, so a failed reservation never leaves the holder
            // with numbers the database did not record.
            sequenceHolder.setLastAssnInt(oldDBIndexVal);
            sequenceHolder.setLastAvailInt(newDBIndexVal);

        } else {
            throw new Exception("Index name does not exist: " + sequenceHolder.getIndexName());
        }
    }

    private void reserveNextBatch(Connection conn, String dbType,
            LongSequenceHolder sequenceHolder, ResultSet rset, PreparedStatement updateStatement) throws Exception 
    {
        long oldDBIndexVal = 0;

        if (rset.next()) {

            oldDBIndexVal = rset.getLong("IndexValue");

            long newDBIndexVal = oldDBIndexVal + sequenceHolder.getResBlockSize();

            // Same restart from 0 as the int overload, here on long overflow.
            if(newDBIndexVal < 0) {
                oldDBIndexVal = 0;
                newDBIndexVal = oldDBIndexVal + sequenceHolder.getResBlockSize();
            }

            updateStatement = getStatement(conn, updateSQL);
            int rows;
            try {
                updateStatement.setLong(1, newDBIndexVal);
                updateStatement.setString(2, sequenceHolder.getIndexName());

                rows = DBUtil.executeUpdate(updateStatement, updateSQL);
            } finally {
                DBUtil.closeStatement(updateStatement);
            }

            if (rows != 1) {
                logger.trace("IndexEntry.reserveNextBatchInt: Rows updated in BPW_InternalIndices table is not 1. Rows updated : " + rows);
                throw new FFSException("IndexEntry.reserveNextBatchInt: Rows updated in BPW_InternalIndices table is not 1. Rows updated : " + rows);                   
            }	

            conn.commit();

            sequenceHolder.setLastAssnLong(oldDBIndexVal);
            sequenceHolder.setLastAvailLong(newDBIndexVal);

        } else {
            throw new Exception("Index name does not exist: " + sequenceHolder.getIndexName());
        }
    }

    /**
     * Neither factory touches the database; each holder keeps this generator and calls its
     * reserveNextBatch when its block runs out.
     */
    @Override
	public SequenceHolder<Integer> newIntegerSequenceHolder(String indexName, short resBlockSize)
    {
        return new IntegerSequenceHolder(indexName, resBlockSize, this);
    }

    @Override
	public SequenceHolder<Long> newLongSequenceHolder(String indexName, short resBlockSize)
    {
        return new LongSequenceHolder(indexName, resBlockSize, this);
    }

}
