/*
 * Static JDBC helpers over the pools of ConnectionPool. getConnection looks up the data source by
 * pool name and sets the connection's mode. The execute helpers log the SQL text at debug and run
 * the statement. The transaction helpers switch auto-commit, and commit and rollback are skipped
 * while it is on. The close helpers log failures instead of throwing, so they can run in finally
 * blocks, closing the result set, then the statement, then the connection. getNextId counts IDs in
 * ID_GENERATOR on the caller's connection: one upsert on PostgreSQL, an update, insert or select
 * elsewhere.
 */
package com.galtezo.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC helpers over the pools of {@link ConnectionPool}: connections, statements, transactions,
 * quiet closing and generated IDs.
 * <p>
 * IDs come from the table ID_GENERATOR (ID_NAME VARCHAR(64) PRIMARY KEY, NEXT_ID INTEGER NOT
 * NULL), one row per ID name holding the last ID handed out.
 */
public final class DBUtil {

    private static final Logger logger = LoggerFactory.getLogger(DBUtil.class);

    /**
     * One atomic statement. The first call for a name inserts 1 and returns it. Later calls add
     * one and return the new value, e.g. a stored 7 gives 8.
     */
    private static final String SQL_NEXT_ID_POSTGRESQL = "INSERT INTO ID_GENERATOR (ID_NAME, NEXT_ID) VALUES (?, 1) "
            + "ON CONFLICT (ID_NAME) DO UPDATE SET NEXT_ID = ID_GENERATOR.NEXT_ID + 1 RETURNING NEXT_ID";
    /**
     * The generic path runs SQL_INCREMENT_ID first, SQL_INSERT_ID when that touched no row, and
     * SQL_GET_ID to read back the value it set.
     */
    private static final String SQL_INCREMENT_ID = "UPDATE ID_GENERATOR SET NEXT_ID = NEXT_ID + 1 WHERE ID_NAME = ?";
    private static final String SQL_GET_ID = "SELECT NEXT_ID FROM ID_GENERATOR WHERE ID_NAME = ?";
    private static final String SQL_INSERT_ID = "INSERT INTO ID_GENERATOR (ID_NAME, NEXT_ID) VALUES (?, 1)";

    private DBUtil() {
    }

    /**
     * Called once at start-up with the CSIL settings; DBUtil needs none of them.
     */
    public static void initialize(HashMap settings) {
        logger.debug("DBUtil initialized");
    }

    /**
     * A connection of the pool with the given auto-commit mode and transaction isolation level
     * (a java.sql.Connection TRANSACTION_* constant, e.g. 2 for read committed).
     *
     * @throws PoolException if the pool is unknown or gives no connection
     */
    public static Connection getConnection(String poolName, boolean autoCommit, int isolationLevel) throws PoolException {
        DataSource dataSource = ConnectionPool.getDataSource(poolName);
        if (dataSource == null) {
            throw new PoolException("Unknown connection pool: " + poolName, null);
        }
        // Declared outside the try so the catch can close a connection that was obtained but then
        // failed to take the mode or isolation level, instead of leaking it.
        Connection con = null;
        try {
            con = dataSource.getConnection();
            con.setAutoCommit(autoCommit);
            con.setTransactionIsolation(isolationLevel);
            return con;
        } catch (SQLException e) {
            close(con);
            throw new PoolException("No connection from pool " + poolName, e);
        }
    }

    /**
     * A connection for reading from the pool, in auto-commit mode with read-committed isolation.
     * The pools here have no separate read connections, so it is one of the pool's connections.
     *
     * @throws PoolException if the pool is unknown or gives no connection
     */
    public static Connection getUCReadConnectionIfSupported(String poolName) throws PoolException {
        // Auto-commit is on, so each query commits by itself and needs no commit or
        // endTransaction.
        return getConnection(poolName, true, Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * Gives the connection back to its pool; null is ignored.
     */
    public static void returnConnection(String poolName, Connection con) {
        close(con);
    }

    public static PreparedStatement prepareStatement(Connection con, String sql) throws SQLException {
        return con.prepareStatement(sql);
    }

    /**
     * Runs the query of the statement; sql is its text, for the log.
     */
    public static ResultSet executeQuery(PreparedStatement stmt, String sql) throws Exception {
        logger.debug("executeQuery: {}", sql);
        return stmt.executeQuery();
    }

    /**
     * Runs the update of the statement and returns the row count; sql is its text, for the log.
     */
    public static int executeUpdate(PreparedStatement stmt, String sql) throws Exception {
        logger.debug("executeUpdate: {}", sql);
        return stmt.executeUpdate();
    }

    /**
     * Runs the statement; sql is its text, for the log.
     *
     * @return whether the first result is a result set
     */
    public static boolean execute(PreparedStatement stmt, String sql) throws SQLException {
        logger.debug("execute: {}", sql);
        return stmt.execute();
    }

    /**
     * Runs the batch of the statement and returns its row counts; sql is its text, for the log.
     */
    public static int[] executeBatch(PreparedStatement stmt, String sql) throws SQLException {
        logger.debug("executeBatch: {}", sql);
        return stmt.executeBatch();
    }

    /**
     * Starts a transaction on the connection: auto-commit is off until {@link #endTransaction}.
     */
    public static void beginTransaction(Connection con) throws SQLException {
        con.setAutoCommit(false);
    }

    /**
     * Ends the transaction begun on the connection: auto-commit is on again. Null is ignored.
     */
    public static void endTransaction(Connection con) throws SQLException {
        // Per JDBC, turning auto-commit back on while a transaction is open commits it, so call
        // commit or rollback first when the outcome matters. A closed connection is skipped
        // because setAutoCommit on it would throw.
        if (con != null && !con.isClosed()) {
            con.setAutoCommit(true);
        }
    }

    /**
     * Commits the open transaction of the connection; in auto-commit mode there is none.
     */
    public static void commit(Connection con) throws SQLException {
        // JDBC throws on commit in auto-commit mode, so commit is only called when a transaction
        // can be open. con must not be null here.
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * Rolls back the open transaction of the connection, if any; null is ignored and failures are
     * only logged.
     */
    public static void rollback(Connection con) {
        try {
            // Same check as commit, plus null and closed, so it can run in a catch block on
            // whatever connection the try obtained.
            if (con != null && !con.isClosed() && !con.getAutoCommit()) {
                con.rollback();
            }
        } catch (SQLException e) {
            logger.warn("Rollback failed: " + e);
        }
    }

    /**
     * Closes the statement; null is ignored and failures are only logged.
     */
    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.warn("Closing a statement failed: " + e);
            }
        }
    }

    /**
     * Closes the result set; null is ignored and failures are only logged.
     */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.warn("Closing a result set failed: " + e);
            }
        }
    }

    /**
     * Closes the result set and the statement.
     */
    public static void closeAll(PreparedStatement stmt, ResultSet rs) {
        // Closed in the reverse order of opening: result set, then statement.
        closeResultSet(rs);
        closeStatement(stmt);
    }

    /**
     * Closes the statement and gives the connection back to the pool.
     */
    public static void closeAll(String poolName, Connection con, PreparedStatement stmt) {
        closeStatement(stmt);
        returnConnection(poolName, con);
    }

    /**
     * Closes the result set and the statement, and gives the connection back to the pool.
     */
    public static void closeAll(String poolName, Connection con, PreparedStatement stmt, ResultSet rs) {
        // Result set first, then statement and connection, the reverse of the order they were
        // opened.
        closeResultSet(rs);
        closeAll(poolName, con, stmt);
    }

    /**
     * The next ID of the given name (1 for the first), counted in ID_GENERATOR on the caller's
     * connection and so within its transaction, if one is open.
     */
    public static int getNextId(Connection con, String dbType, String idName) throws SQLException {
        // The type is compared case-insensitively. Any other type, null included, takes the
        // generic path.
        if ("POSTGRESQL".equalsIgnoreCase(dbType)) {
            try (PreparedStatement stmt = con.prepareStatement(SQL_NEXT_ID_POSTGRESQL)) {
                stmt.setString(1, idName);
                // The upsert returns one row, the ID just counted, so a single next() reads it.
                try (ResultSet rs = stmt.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        }
        try (PreparedStatement update = con.prepareStatement(SQL_INCREMENT_ID)) {
            update.setString(1, idName);
            // No row was updated, so the name has no row yet. It is inserted at 1 and 1 is
            // returned without a read-back.
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = con.prepareStatement(SQL_INSERT_ID)) {
                    insert.setString(1, idName);
                    insert.executeUpdate();
                    return 1;
                }
            }
        }
        // The update hit the row, so the incremented value is read back on the same connection,
        // e.g. 7 was updated to 8 and 8 is returned.
        try (PreparedStatement select = con.prepareStatement(SQL_GET_ID)) {
            select.setString(1, idName);
            try (ResultSet rs = select.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * The current time as a SQL timestamp.
     */
    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Shared by getConnection's failure path and returnConnection. For a pooled DataSource,
     * closing the connection is how it goes back to the pool.
     */
    private static void close(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                logger.warn("Closing a connection failed: " + e);
            }
        }
    }
}
