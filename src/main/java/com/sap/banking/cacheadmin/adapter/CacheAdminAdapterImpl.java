/*
 * Persists per-cache statistics for a cluster in the CACHE_STATISTICS table and reads them back.
 * storeCacheStatistics either deletes the cluster's rows through cleanCacheStatistics and inserts
 * every statistic, or, when restrictClean is set, probes each cache name with recordExist and
 * queues an update or an insert; both paths bind values through the set*Statement helpers and run
 * them as JDBC batches on one pooled connection. getCacheStatistics maps columns back onto the
 * stat keys the writers read, so key names must stay in step both ways. SQL failures are logged,
 * chained causes at debug level, and rethrown as CacheException.
 */
package com.sap.banking.cacheadmin.adapter;

import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.common.cache.beans.Statistic;
import com.sap.banking.common.cache.exceptions.CacheException;
import com.sap.banking.common.cache.interfaces.CacheAdminAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheAdminAdapterImpl extends AbstractDataSourceHandllerAdapterImpl implements CacheAdminAdapter {

  /**
   * Fifteen placeholders in column order; setInsertStatement binds them by position, so adding a
   * column means changing both together.
   */
  public static final String SQL_ADD_CACHE_STATISTIC = "INSERT INTO CACHE_STATISTICS (ID, CACHE_NAME, CACHE_SERVER_ID, "
      + "CACHE_STATUS, CACHE_LAST_RESET, CACHE_SIZE, CACHE_MAX_SIZE, CACHE_HITS, CACHE_MISSES, CACHE_HIT_RATIO, CACHE_MEMORY, "
      + "CLUSTER_NAME, CLUSTER_STATUS, CREATED_DATE_TIME, LAST_UPDATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * Placeholders 1 to 11 are the SET values, then CACHE_NAME and CLUSTER_NAME in that order, the
   * reverse of the key order in the count query below.
   */
  public static final String SQL_UPDATE_CACHE_STATISTIC = "UPDATE CACHE_STATISTICS "
      + "set CACHE_SERVER_ID = ?, CACHE_STATUS = ?, CACHE_LAST_RESET = ?, CACHE_SIZE = ?, "
      + "CACHE_MAX_SIZE = ?, CACHE_HITS = ?, CACHE_MISSES = ?, CACHE_HIT_RATIO = ?, CACHE_MEMORY = ?, LAST_UPDATED = ?, CLUSTER_STATUS = ? " + "where CACHE_NAME = ? AND CLUSTER_NAME = ?";

  /**
   * Counts rows for one cluster and cache name; recordExist treats any count above zero as an
   * existing row, so duplicate rows still count as present.
   */
  public static final String SQL_GET_CACHE_STATISTIC = "select count(ID) from  CACHE_STATISTICS "
      + " where CLUSTER_NAME = ? and CACHE_NAME = ?";

  public static final String SQL_GET_CACHE_STATISTICS = "select * from  CACHE_STATISTICS " + " where CLUSTER_NAME = ?";

  public static final String SQL_DELETE_CACHE_STATISTICS = "delete  from  CACHE_STATISTICS " + " where CLUSTER_NAME = ?";

  /**
   * Name passed to DBUtil.getNextId when drawing each inserted row's ID.
   */
  public static final String CACHE_STATISTICS_ID = "CACHE_STATISTICS_ID";

  private static Logger logger = LoggerFactory.getLogger(CacheAdminAdapterImpl.class);

  /**
   * The add and update flags record whether anything was queued on each statement, so an empty
   * batch is never executed; a statistic whose binding throws is logged and skipped while the rest
   * still go through.
   */
  @Override
  public void storeCacheStatistics(String clusterName, String clusterStatus, List<Statistic> statistics, Map<String, Object> extra) throws Exception {
    String method = "CacheAdminAdapter.storeCacheStatistics";
    Connection con = null;
    PreparedStatement insertStmt = null;
    PreparedStatement updateStmt = null;
    boolean update = false;
    boolean add = false;
    boolean restrictClean = false;

    try {
      if (extra != null && extra.containsKey("restrictClean")) {
        // Only a true value selects update-in-place; a false value, an absent key or a null map
        // keeps the default, which wipes the cluster's rows first.
        restrictClean = (Boolean) extra.get("restrictClean");
      }

      if (!restrictClean) {
        // The delete runs on its own connection before this method takes one, so it is not part of
        // the batches below.
        this.cleanCacheStatistics(clusterName, extra);
      }

      con = DBUtil.getConnection(poolName, true, 2);

      updateStmt = DBUtil.prepareStatement(con, SQL_UPDATE_CACHE_STATISTIC);

      insertStmt = DBUtil.prepareStatement(con, SQL_ADD_CACHE_STATISTIC);

      if (statistics != null && !statistics.isEmpty()) {
        for (Statistic statistic : statistics) {
          try {
            if (restrictClean) {
              // One count query per statistic on the shared connection: an existing cache row is
              // updated, any other is inserted.
              if (recordExist(con, clusterName, statistic, extra)) {
                update = this.updateStatementBatchPrepare(updateStmt, con, clusterName, clusterStatus, statistic);
              } else {
                add = this.insertStatementBatchPrepare(insertStmt, con, clusterName, clusterStatus, statistic);
              }
            } else {
              add = this.insertStatementBatchPrepare(insertStmt, con, clusterName, clusterStatus, statistic);
            }
          } catch (SQLException e) {
            logger.error(method + e.getMessage(), e);
          } catch (Exception e) {
            logger.error(method + e.getMessage(), e);
          }
        }
      }

      // Added
      if (add)
        DBUtil.executeBatch(insertStmt, SQL_ADD_CACHE_STATISTIC);

      // Updated
      if (restrictClean && update)
        DBUtil.executeBatch(updateStmt, SQL_UPDATE_CACHE_STATISTIC);
    } catch (SQLException e) {
      // Walks the SQLException chain so each linked cause is logged when debug is on; the caller
      // only gets a CacheException with a fixed message.
      SQLException e1 = e;
      if (logger.isDebugEnabled()) {
        for (; e1 != null; e1 = e1.getNextException()) {
          logger.debug(method + e1.getMessage());
        }
      }

      String msg = "Error in adding store.";
      logger.error(method + msg);
      throw new CacheException(msg);
    } finally {
      // Statements are closed and the connection returned on every path, including when a batch
      // throws.
      DBUtil.closeStatement(insertStmt);
      DBUtil.closeStatement(updateStmt);
      DBUtil.returnConnection(poolName, con);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.banking.common.cache.interfaces.CacheAdminAdapter#getCacheStatistics(java.lang.String, java.util.Map)
   */
  @Override
  public List<Statistic> getCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception {
    String method = "CacheAdminAdapter.storeCacheStatistics";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Statistic> statistics = new ArrayList<Statistic>();

    try {
      con = DBUtil.getConnection(poolName, true, 2);

      stmt = DBUtil.prepareStatement(con, SQL_GET_CACHE_STATISTICS);

      stmt.setString(1, clusterName);

      rs = DBUtil.executeQuery(stmt, SQL_GET_CACHE_STATISTICS);

      // Each row becomes a Statistic keyed by cache name; a row with CACHE_HITS 40 and
      // CACHE_MISSES 10 yields Hits "40" and Misses "10" as strings.
      while (rs.next()) {
        String cacheName = rs.getString("CACHE_NAME");

        Statistic statistic = new Statistic(cacheName);

        statistic.setStat("ServerId", rs.getString("CACHE_SERVER_ID"));

        statistic.setStat("Status", rs.getString("CACHE_STATUS"));

        statistic.setStat("LastReset", rs.getString("CACHE_LAST_RESET"));

        statistic.setStat("Entries", rs.getString("CACHE_SIZE"));

        statistic.setStat("MaxSize", rs.getString("CACHE_MAX_SIZE"));

        statistic.setStat("Hits", rs.getString("CACHE_HITS"));

        statistic.setStat("Misses", rs.getString("CACHE_MISSES"));

        statistic.setStat("HitRatio", rs.getString("CACHE_HIT_RATIO"));

        statistic.setStat("HeapCost", rs.getString("CACHE_MEMORY"));

        statistic.setStat("LAST_UPDATED", rs.getTimestamp("LAST_UPDATED").toString());

        // LAST_UPDATED and CLUSTER_STATUS are read back under their column names; the two binding
        // helpers do not read these keys.
        statistic.setStat("CLUSTER_STATUS", rs.getString("CLUSTER_STATUS"));

        statistics.add(statistic);
      }

    } catch (SQLException e) {
      SQLException e1 = e;
      if (logger.isDebugEnabled()) {
        for (; e1 != null; e1 = e1.getNextException()) {
          logger.debug(method + e1.getMessage());
        }
      }

      String msg = "Error in adding store.";
      logger.error(method + msg);
      throw new CacheException(msg);
    } catch (Exception e) {
      // Non-SQL failures propagate unchanged, unlike SQLException, which is replaced by
      // CacheException.
      throw e;
    } finally {
      DBUtil.closeAll(poolName, con, stmt, rs);
    }
    return statistics;
  }

  /**
   * Runs the count query on the caller's connection and closes only its own statement and result
   * set, leaving the connection for storeCacheStatistics to return.
   */
  private boolean recordExist(Connection con, String clusterName, Statistic statistic, Map<String, Object> extra) throws Exception {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean recordExist = false;

    try {
      stmt = DBUtil.prepareStatement(con, SQL_GET_CACHE_STATISTIC);

      stmt.setString(1, clusterName);

      stmt.setString(2, statistic.getCacheName());

      rs = DBUtil.executeQuery(stmt, SQL_GET_CACHE_STATISTIC);

      if (rs.next()) {
        int cnt = rs.getInt(1);

        if (cnt > 0)
          recordExist = true;
      }
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw e;
    } finally {
      DBUtil.closeAll(stmt, rs);
    }
    return recordExist;
  }

  /**
   * Binds one INSERT row by position; CREATED_DATE_TIME and LAST_UPDATED get the same timestamp
   * taken at binding time, so a fresh row shows both equal.
   */
  private void setInsertStatement(PreparedStatement stmt, Connection con, String clusterName, String clusterStatus, Statistic statistic) throws Exception {
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    // An id is drawn per statistic as it is queued, through the same connection that later runs
    // the batch.
    int id = DBUtil.getNextId(con, getDbType(), CACHE_STATISTICS_ID);

    int i = 1;
    stmt.setInt(i++, id);

    stmt.setString(i++, statistic.getCacheName());

    stmt.setString(i++, statistic.getStat("ServerId"));

    stmt.setString(i++, statistic.getStat("Status"));

    stmt.setString(i++, statistic.getStat("LastReset"));

    stmt.setString(i++, statistic.getStat("Entries"));

    stmt.setString(i++, statistic.getStat("MaxSize"));

    stmt.setString(i++, statistic.getStat("Hits"));

    stmt.setString(i++, statistic.getStat("Misses"));

    stmt.setString(i++, statistic.getStat("HitRatio"));

    stmt.setString(i++, statistic.getStat("HeapCost"));

    stmt.setString(i++, clusterName);

    stmt.setString(i++, clusterStatus);

    stmt.setTimestamp(i++, timestamp);

    stmt.setTimestamp(i, timestamp);
  }

  /**
   * Binds one UPDATE row; CREATED_DATE_TIME is not in the SET list, so an updated row keeps its
   * creation time while LAST_UPDATED moves to now.
   */
  private void setUpdateStatement(PreparedStatement stmt, Connection con, String clusterName, String clusterStatus, Statistic statistic) throws Exception {
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    int i = 1;

    stmt.setString(i++, statistic.getStat("ServerId"));

    stmt.setString(i++, statistic.getStat("Status"));

    stmt.setString(i++, statistic.getStat("LastReset"));

    stmt.setString(i++, statistic.getStat("Entries"));

    stmt.setString(i++, statistic.getStat("MaxSize"));

    stmt.setString(i++, statistic.getStat("Hits"));

    stmt.setString(i++, statistic.getStat("Misses"));

    stmt.setString(i++, statistic.getStat("HitRatio"));

    stmt.setString(i++, statistic.getStat("HeapCost"));

    stmt.setTimestamp(i++, timestamp);

    stmt.setString(i++, clusterStatus);

    // Positions 12 and 13 are the WHERE keys, cache name first and then cluster name, as
    // SQL_UPDATE_CACHE_STATISTIC orders them.
    stmt.setString(i++, statistic.getCacheName());

    stmt.setString(i, clusterName);
  }

  /**
   * Deletes every row for the cluster in one statement on a pooled connection; a cluster with no
   * rows simply deletes nothing.
   */
  @Override
  public void cleanCacheStatistics(String clusterName, Map<String, Object> extra) throws Exception {
    String method = "CacheAdminAdapter.cleanCacheStatistics";
    Connection con = null;
    PreparedStatement deleteStmt = null;

    try {
      con = DBUtil.getConnection(poolName, true, 2);

      deleteStmt = DBUtil.prepareStatement(con, SQL_DELETE_CACHE_STATISTICS);

      deleteStmt.setString(1, clusterName);

      deleteStmt.executeUpdate();

      logger.info("{}: Cache Statistics cleaned for {}", method, clusterName);
    } catch (SQLException e) {
      SQLException e1 = e;
      if (logger.isDebugEnabled()) {
        for (; e1 != null; e1 = e1.getNextException()) {
          logger.debug(method + e1.getMessage());
        }
      }

      String msg = "Error in deleting data from cache_statistics.";
      logger.error(method + msg);
      throw new CacheException(msg);
    } finally {
      DBUtil.closeStatement(deleteStmt);
      DBUtil.returnConnection(poolName, con);
    }
  }

  /**
   * Binds and queues one insert and returns true once addBatch succeeds; an exception instead
   * leaves the caller's flag as it was.
   */
  private boolean insertStatementBatchPrepare(PreparedStatement insertStmt, Connection con, String clusterName, String clusterStatus, Statistic statistic) throws SQLException, Exception {
    setInsertStatement(insertStmt, con, clusterName, clusterStatus, statistic);

    insertStmt.addBatch();

    return true;
  }

  /**
   * Same as the insert helper but for the UPDATE statement; a queued update that matches no row
   * changes nothing in the table.
   */
  private boolean updateStatementBatchPrepare(PreparedStatement updateStmt, Connection con, String clusterName, String clusterStatus, Statistic statistic) throws SQLException, Exception {
    setUpdateStatement(updateStmt, con, clusterName, clusterStatus, statistic);

    updateStmt.addBatch();

    return true;
  }

}
