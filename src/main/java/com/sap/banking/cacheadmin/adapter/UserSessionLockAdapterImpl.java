/*
 * Stores, updates, reads and deletes persisted user-session entries in one session table over
 * JDBC. Each method borrows a pooled connection and returns it in a finally block. Insert and
 * update write the entry field by field, storing the session status as its enum ordinal and the
 * encryption key set as bytes from the injected serialization service; the token lookup reverses
 * both mappings. Rows are addressed by collationId, which holds the entry's cache key, for fetch,
 * update and delete, and by backendSessionId, which holds the token key, for the token lookup.
 * Failures are wrapped in CacheException, except in the token lookup, which throws BLException.
 */
package com.sap.banking.cacheadmin.adapter;

import com.galtezo.csil.CSILException;
import com.galtezo.efs.adapters.AbstractDataSourceHandllerAdapterImpl;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.authentication.concurrent.PersistentUserSessionEntry;
import com.sap.banking.common.cache.exceptions.CacheException;
import com.sap.banking.common.cache.interfaces.UserSessionLockAdapter;
import com.sap.banking.common.exception.BLException;
import com.sap.banking.common.serialization.interfaces.SerializationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserSessionLockAdapterImpl extends AbstractDataSourceHandllerAdapterImpl
implements UserSessionLockAdapter
{
 Logger logger = LoggerFactory.getLogger(UserSessionLockAdapterImpl.class);
  @Autowired
  SerializationService serializationService;


  /**
   * Lists fourteen columns with fourteen placeholders, so the bind order in persistSessionEntry
   * must follow this column order exactly.
   */
  private static final String INSERT_SESSION_QUERY =
  "INSERT INTO MBK_SECURE_USERSESSION (systemId, collationId, version, userId, channelName, status, backendSessionId, backendUserId, msisdn, csrfToken, encryptionKeys, locale, createdDate, updatedDate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  private static final String UPDATE_SESSION_QUERY =
  "UPDATE MBK_SECURE_USERSESSION set version=?, userId=?, channelName=?, status=?, backendSessionId=?, backendUserId=?, msisdn=?, csrfToken=?, encryptionKeys=?, locale=?, updatedDate=? WHERE collationId = ?";
  /**
   * Matches rows by collationId, the same key that update and delete use.
   */
  private static final String GET_SESSION_QUERY =
  "SELECT systemId, collationId, version, userId, channelName, status, backendSessionId, backendUserId, createdDate, msisdn, csrfToken, encryptionKeys, updatedDate FROM MBK_SECURE_USERSESSION where collationId = ?";
  /**
   * Matches on backendSessionId; fetchEventFromTableByTokenKey may append a status condition to
   * this text before preparing it.
   */
  private static final String GET_SESSION_QUERY_BY_TOKEN =
  "SELECT systemId, collationId, version, userId, channelName, status, backendSessionId, backendUserId, createdDate, collationId, msisdn, csrfToken, encryptionKeys, locale, updatedDate FROM MBK_SECURE_USERSESSION where backendSessionId = ?";
private static final String DELETE_ENTRY =
  "DELETE FROM MBK_SECURE_USERSESSION where collationId = ?";

  @Override
  public void persistSessionEntry(final PersistentUserSessionEntry sessionLockEvent) throws CacheException
  {

    // Both resources start as null so the finally block can release whatever was acquired before a
    // failure.
    Connection con = null;
    PreparedStatement insertStmt = null;
    try
    {
      String processedQuery= INSERT_SESSION_QUERY;
      con = DBUtil.getConnection(poolName, true, 2);
      // Running bind index; whether the id slot is bound first decides which value every later
      // parameter lands on.
      int i=1;
      int id = 0;
      // For ASE, ASA and MSSQL the database generates the id itself; otherwise the next id is taken from the id sequence
      if ("ASE".equals(this.getDbType()) ||
              "ASA".equals(this.getDbType()) ||
              "MSSQL:THIN".equals(this.getDbType())
      ) {
        // The two replacements drop the systemId column and one placeholder together, so fourteen
        // columns and placeholders become thirteen. The index stays at 1, so the cache key binds
        // to collationId first.
        processedQuery = processedQuery.replace("systemId,", "");
        processedQuery = processedQuery.replace(",?)", ")");
        insertStmt = DBUtil.prepareStatement(con, processedQuery);
      }
      else
      {
        // Ids come from the named sequence here, and the id is bound at index 1, moving every
        // later field one slot right.
        id = DBUtil.getNextId(con, this.getDbType(), "MBK_SECURE_USERSESSION_ID");
        insertStmt = DBUtil.prepareStatement(con, processedQuery);
        insertStmt.setInt(i++, id);
      }
      insertStmt.setString(i++, sessionLockEvent.getCacheKey());
      // Each new row starts at version 1; updateSessionEntry also writes 1.
      insertStmt.setInt(i++, 1);
      insertStmt.setString(i++, String.valueOf(sessionLockEvent.getProfileId()));
      insertStmt.setString(i++, sessionLockEvent.getChannelId());
      // The status is stored as its ordinal and read back through SessionStatus.values(), so
      // reordering the enum constants would remap existing rows.
      insertStmt.setInt(i++, sessionLockEvent.getSessionStatus().ordinal());
      insertStmt.setString(i++, sessionLockEvent.getTokenKey());
      insertStmt.setString(i++, sessionLockEvent.getAgentId());
      // The token id is stored in the msisdn column; fetchEventFromTableByTokenKey reads it back
      // from there into tokenId.
      insertStmt.setString(i++, sessionLockEvent.getTokenId());
      insertStmt.setString(i++, sessionLockEvent.getCsrfToken());
      // The key set becomes opaque bytes, so they can only be read back with the same
      // serialization service.
      byte [] serializedMessage=serializationService.serialize(sessionLockEvent.getEncryptionKeySet());
      insertStmt.setBytes(i++, serializedMessage);
      insertStmt.setString(i++, sessionLockEvent.getLocale());
      // createdDate and updatedDate each take the current time from their own Instant.now() call.
      insertStmt.setTimestamp(i++, Timestamp.from(Instant.now()));
      insertStmt.setTimestamp(i++, Timestamp.from(Instant.now()));
      insertStmt.addBatch();
      DBUtil.execute(insertStmt, INSERT_SESSION_QUERY);
    }
    catch (Exception e)
    {
      // Any failure, whether SQL or serialization, reaches callers as a CacheException; the
      // finally block still runs.
      throw new CacheException(e);
    }
    finally
    {
      DBUtil.closeStatement(insertStmt);
      DBUtil.returnConnection(poolName, con);
    }

  }

  @Override
  public PersistentUserSessionEntry fetchEventFromTable(final String key) throws CacheException
  {
    Connection con = null;
    PersistentUserSessionEntry event = null;
    PreparedStatement fetchStatement = null;
    try
    {
      con = DBUtil.getConnection(poolName, true, 2);
      fetchStatement = DBUtil.prepareStatement(con, GET_SESSION_QUERY);
      int i = 1;
      fetchStatement.setString(i++, key);

      final ResultSet resultSet = DBUtil.executeQuery(fetchStatement, GET_SESSION_QUERY);
      // When several rows share the key, each row overwrites the previous entry, so the last row
      // wins. With no rows the method returns null.
      while (resultSet.next())
      {
        event = new PersistentUserSessionEntry();
        // userId is read as an int and turned back into text, the reverse of the String.valueOf
        // used when writing.
        event.setProfileId(String.valueOf(resultSet.getInt("userId")));
        event.setChannelId(resultSet.getString("channelName"));
        event.setTokenKey(resultSet.getString("backendSessionId"));
        event.setAgentId(resultSet.getString("backendUserId"));
        // The cache key comes from the argument rather than from the row, since the row was
        // matched on that value.
        event.setCacheKey(key);
        event.setSessionStatus(PersistentUserSessionEntry.SessionStatus.values()[resultSet.getInt("status")]);
        // A null createdDate or updatedDate makes toLocalDateTime throw, which surfaces as a
        // CacheException.
        event.setCreatedTime(resultSet.getTimestamp("createdDate").toLocalDateTime());
        event.setUpdatedTime(resultSet.getTimestamp("updatedDate").toLocalDateTime());

      }
      resultSet.close();
    }
    catch (Exception e)
    {
      throw new CacheException(e);
    }
    finally
    {
      DBUtil.closeStatement(fetchStatement);
      DBUtil.returnConnection(poolName, con);
    }
    return event;
  }

  @Override
  public boolean deleteSessionEvent(final String key) throws CacheException
  {
    Connection con = null;
    PreparedStatement deleteStatement = null;
    try
    {
      con = DBUtil.getConnection(poolName, true, 2);
      deleteStatement = DBUtil.prepareStatement(con, DELETE_ENTRY);
      deleteStatement.setString(1, key);
      // The number of deleted rows is not checked, so a key with no row still leads to a true
      // return.
      DBUtil.execute(deleteStatement, DELETE_ENTRY);
    }
    catch (Exception e)
    {
      throw new CacheException(e);
    }
    finally
    {
      DBUtil.closeStatement(deleteStatement);
      DBUtil.returnConnection(poolName, con);
    }
    // True only means no exception occurred.
    return true;
  }

  @Override
  public void updateSessionEntry(PersistentUserSessionEntry sessionLockEvent)
      throws CacheException {
    Connection con = null;
    PreparedStatement updateStmt = null;
    try
    {
      con = DBUtil.getConnection(poolName, true, 2);
      updateStmt = DBUtil.prepareStatement(con, UPDATE_SESSION_QUERY);
      int i = 1;


      // The version is reset to 1 on every update, and createdDate is left unchanged.
      updateStmt.setInt(i++, 1);
      updateStmt.setString(i++, String.valueOf(sessionLockEvent.getProfileId()));
      updateStmt.setString(i++, sessionLockEvent.getChannelId());
      updateStmt.setInt(i++, sessionLockEvent.getSessionStatus().ordinal());
      updateStmt.setString(i++, sessionLockEvent.getTokenKey());
      updateStmt.setString(i++, sessionLockEvent.getAgentId());
      updateStmt.setString(i++, sessionLockEvent.getTokenId());
      updateStmt.setString(i++, sessionLockEvent.getCsrfToken());
      byte [] serializedMessage=serializationService.serialize(sessionLockEvent.getEncryptionKeySet());
      updateStmt.setBytes(i++, serializedMessage);
      updateStmt.setString(i++, sessionLockEvent.getLocale());
      updateStmt.setTimestamp(i++, Timestamp.from(Instant.now()));
      // The twelfth parameter fills the WHERE clause; an entry whose cache key matches no row
      // updates nothing and raises no error.
      updateStmt.setString(i++, sessionLockEvent.getCacheKey());


      DBUtil.executeUpdate(updateStmt, UPDATE_SESSION_QUERY);
    }
    catch (Exception e)
    {
      throw new CacheException(e);
    }
    finally
    {
      DBUtil.closeStatement(updateStmt);
      DBUtil.returnConnection(poolName, con);
    }
  }

  @Override
  public PersistentUserSessionEntry fetchEventFromTableByTokenKey(String tokenKey, boolean activeOnly)
      throws CSILException {
    Connection con = null;
    PersistentUserSessionEntry event = null;
    PreparedStatement fetchStatement = null;
    try
    {
      String tempQuery = GET_SESSION_QUERY_BY_TOKEN;
      // With activeOnly the query gains "AND status = n", where n is ACTIVE's ordinal, so it
      // returns only rows stored with that status.
      if(activeOnly)
        tempQuery += " AND status = " + PersistentUserSessionEntry.SessionStatus.ACTIVE.ordinal();

      con = DBUtil.getConnection(poolName, true, 2);
      fetchStatement = DBUtil.prepareStatement(con, tempQuery);
      int i = 1;
      fetchStatement.setString(i++, tokenKey);

      final ResultSet resultSet = DBUtil.executeQuery(fetchStatement, tempQuery);
      while (resultSet.next())
      {
        event = new PersistentUserSessionEntry();
        event.setProfileId(String.valueOf(resultSet.getInt("userId")));
        event.setChannelId(resultSet.getString("channelName"));
        event.setTokenKey(resultSet.getString("backendSessionId"));
        event.setAgentId(resultSet.getString("backendUserId"));
        // Unlike fetchEventFromTable, the cache key here comes from the row's collationId, because
        // the lookup was by token.
        event.setCacheKey(resultSet.getString("collationId"));
        event.setTokenId(resultSet.getString("msisdn"));
        event.setCsrfToken(resultSet.getString("csrfToken"));
        byte[] keys = resultSet.getBytes("encryptionKeys");
        // Turns the stored bytes back into the key set with the same service that wrote them.
        Object encryptionKeySet= serializationService.deserialize(keys);
        event.setEncryptionKeySet(encryptionKeySet);
        event.setLocale(resultSet.getString("locale"));
        event.setSessionStatus(PersistentUserSessionEntry.SessionStatus.values()[resultSet.getInt("status")]);
        event.setCreatedTime(resultSet.getTimestamp("createdDate").toLocalDateTime());
        event.setUpdatedTime(resultSet.getTimestamp("updatedDate").toLocalDateTime());

      }
      resultSet.close();
    }
    catch (Exception e)
    {
      // Failures are rethrown as a BLException built from the exception's message rather than a
      // CacheException.
      throw new BLException("",-1,e.getMessage());
    }
    finally
    {
      DBUtil.closeStatement(fetchStatement);
      DBUtil.returnConnection(poolName, con);
    }
    return event;  }

}
