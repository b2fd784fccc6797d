/*
 * Stores cache entries in the CACHE_STORE table as serialized byte blobs, each row addressed by a
 * cache name and cache key, and reads, deletes and purges them again. initialize must run first:
 * it registers the injected DataSource and keeps the pool name that every operation uses to borrow
 * a connection, which it returns in a finally block. store and storeAll count existing rows to
 * choose between an UPDATE and an INSERT, while load turns the stored bytes back into an object
 * through the serialization service. A static flag, changed only through updateConfiguration or
 * its setter, makes store, storeAll, delete, deleteAll and load return at once when it is off;
 * purge does not check it.
 */
package com.sap.banking.commonutil.adapters.cachestore;

import com.galtezo.efs.adapters.entitlements.exception.EntitlementException;
import com.galtezo.util.db.ConnectionPool;
import com.galtezo.util.db.DBUtil;
import com.sap.banking.common.cache.beans.CacheStore;
import com.sap.banking.common.cache.interfaces.ICacheStoreAdapter;
import com.sap.banking.common.serialization.interfaces.SerializationService;
import com.sap.banking.configuration.services.DatasourceConfigService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * @see CacheStore Adds store in database. This sets CREATED_DATE_TIME and LAST_UPDATED to the current time.
 *
 */
public class CacheStoreAdapterImpl implements ICacheStoreAdapter
{
   /**
    * Parameters are ID, name, key, class name, blob, created time and last-updated time, in the
    * order setInsertStatement binds them.
    */
   public static final String SQL_ADD_CACHE_OBJECT = "INSERT INTO CACHE_STORE (ID, CACHE_NAME, CACHE_KEY, CLASS_NAME, CACHE_OBJECT, CREATED_DATE_TIME, LAST_UPDATED) VALUES (?,?,?,?,?,?,?)";
   
   /**
    * Parameter order is blob, LAST_UPDATED, name, key, matching setUpdateStatement; it rewrites
    * every row with that name and key.
    */
   public static final String SQL_MOD_CACHE_OBJECT = "Update CACHE_STORE set  CACHE_OBJECT = ?, LAST_UPDATED = ? where CACHE_NAME = ? and CACHE_KEY = ?";
   /**
    * Removes every row for the name and key pair, not only the first.
    */
   public static final String SQL_DEL_CACHE_OBJECT = "DELETE from  CACHE_STORE  where CACHE_NAME = ? and CACHE_KEY = ?";
   
   /**
    * load reads only the first row this query returns.
    */
   public static final String SQL_GET_CACHE_OBJECT = "select  CACHE_OBJECT from CACHE_STORE\twhere CACHE_NAME = ? and CACHE_KEY = ?";
   /**
    * recordExist reads this count to choose between the update path and the insert path.
    */
   public static final String SQL_GET_CACHE_CNT = "select count(ID) from CACHE_STORE where CACHE_NAME = ? and CACHE_KEY = ?";
   /**
    * The comparison is strict, so a row updated exactly at the cutoff is kept.
    */
   public static final String SQL_PURGE_CACHE = "delete  from CACHE_STORE where LAST_UPDATED < ?";
   
   /**
    * Key passed to DBUtil.getNextId to draw the next ID for a new row.
    */
   public static final String CACHE_STORE_ID = "CACHE_STORE_ID";
   private static Logger logger = LoggerFactory.getLogger(CacheStoreAdapterImpl.class);

   /**
    * poolname to store DataSource details in ConnectionPool
    */
   private String poolName = null;   
   private static final String DB_TYPE = "dbType";
   
   private boolean initialized = false;

   /**
    * Supplies the database type used when the pool is registered and when new IDs are drawn.
    */
   @Autowired
   private DatasourceConfigService  datasourceConfigService;  
   
   /**
    * Turns cache objects into the bytes stored in CACHE_OBJECT and back again in load.
    */
   @Autowired
   private SerializationService serializationService;
   
   /**
    * Column label load reads the blob from.
    */
   private static final String DB_CACHE_OBJECT = "CACHE_OBJECT";
    private static final String DB_CACHE_OBJECT_ID = "ID";

   /**
    * Configuration key that updateConfiguration reads to switch the flag.
    */
   private static final String ENABLE_CACHE_STORE = "ocb.enable.cache.store";
   /**
    * Static, so one value is shared by every instance; it starts false, so all gated operations do
    * nothing until a configuration update enables them.
    */
   private static boolean enableCacheStore;
   /**
    * Counts non-empty configuration updates for the log line.
    */
   private long updateCount;

   /**
    * @return the dbType
    */
   public String getDbType()
   {
      // Read during initialize and again for every inserted row when a new ID is drawn.
      return datasourceConfigService.getDbType();
   }
   
   @Autowired
   DataSource dataSource;
   
   /**
    * Registers the data source in the ConnectionPool.
    * @throws EntitlementException
    */
   public void initialize() throws EntitlementException
   {
	   
	   // Until this runs poolName is null, and every connection request passes that null name.
	   poolName = ConnectionPool.registerDataSource(dataSource, getDbType());
	   initialized = true;
   
   }
   
   /**
    * @param cacheStore
    * @param extra
    * 
    * @throws Exception
    */
   @Override
   public boolean store(CacheStore cacheStore, Map<String, Object> extra) throws Exception
   {
      final String method = "CacheStoreAdapterImpl.store";
      
      // When disabled, nothing touches the database and the caller gets false, the same result as
      // a write that changed no rows.
      if(!isEnableCacheStore()) {
        logger.debug(method + " ::Cache Store setting is disabled"); 
        return false;
      }
      
      Connection con = null;
      PreparedStatement stmt = null;
      // saved turns true only when the chosen statement reports at least one affected row.
      int updateVal = -1;
      boolean saved = false;
      try
      {
         // Borrowed from the pool registered in initialize; the finally block returns it.
         con = DBUtil.getConnection(poolName, true, 2);
         //check record exist
         if(recordExist(con, cacheStore, extra))
         {
             //update record
             stmt = DBUtil.prepareStatement(con, SQL_MOD_CACHE_OBJECT);
             // The update path replaces the blob and LAST_UPDATED but leaves CREATED_DATE_TIME and
             // CLASS_NAME as first written.
             setUpdateStatement(stmt, con, cacheStore);
             updateVal = DBUtil.executeUpdate(stmt, SQL_MOD_CACHE_OBJECT);
             if(updateVal > 0)
                 saved = true;
         }
         else
         {
        	// insert record 
        	 // set statement parameters
             stmt = DBUtil.prepareStatement(con, SQL_ADD_CACHE_OBJECT);
             // The insert path draws a new ID and fills in a missing class name before binding.
             setInsertStatement(stmt, con, cacheStore);
             updateVal = DBUtil.executeUpdate(stmt, SQL_ADD_CACHE_OBJECT);
             if(updateVal > 0)
                 saved = true;
         }
      }
      catch (SQLException e)
      {
    	  e.printStackTrace();
          if (logger.isDebugEnabled()) 
          {
              // Walks the chain of SQLExceptions so each linked driver message is logged at debug
              // level.
              while (e != null) 
              {
                  logger.debug(method + e.getMessage());
                  e = e.getNextException();
              }
          }
          String msg = "Error in adding store.";
          logger.error(method + msg, e);
          // The caller gets a plain Exception with only this message; the SQLException is not
          // attached as its cause.
          throw new Exception(msg);
      }
      finally
      {
          // The statement is closed before the connection goes back to the pool.
          DBUtil.closeStatement(stmt);
          DBUtil.returnConnection(poolName, con);
      }
      return saved;
   }
   
   /**
    * @see CacheStore
    * @param cacheStoreList
    * @param extra
    * @throws Exception
    */
   @Override
   public void storeAll(List<CacheStore> cacheStoreList, Map<String, Object> extra) throws Exception
   {
      final String method = "CacheStoreAdapterImpl.storeAll";
      
      // When disabled the list is ignored and nothing is written.
      if(!isEnableCacheStore()){
    	  logger.debug(method + " ::Cache Store setting is disabled");
          return;
      }
      Connection con = null;
      PreparedStatement insertStmt = null;
      PreparedStatement updateStmt = null;
      boolean update = false;
      boolean add = false;

      try
      {
          con = DBUtil.getConnection(poolName, true, 2);
          // Both statements are prepared once, even for an empty list, and reused for every entry
          // through addBatch.
          insertStmt = DBUtil.prepareStatement(con, SQL_ADD_CACHE_OBJECT);
          updateStmt = DBUtil.prepareStatement(con, SQL_MOD_CACHE_OBJECT);
          if(cacheStoreList != null && !cacheStoreList.isEmpty())
          {
              for (CacheStore cacheStore : cacheStoreList)
              {
                  // A failure for one entry, such as serialization, is logged and that entry is
                  // skipped while the rest still go into the batches.
                  try
                  {
                      //check record exist
                      if(!recordExist(con, cacheStore, extra))
                      {
                          //set insert statement
                          setInsertStatement(insertStmt, con, cacheStore);
                          insertStmt.addBatch();
                          add = true;
                      }
                      else
                      {
                          //set update statement
                          setUpdateStatement(updateStmt, con, cacheStore);
                          updateStmt.addBatch();
                          update = true;
                      }
                  }
                  catch (SQLException e)
                  {
                      logger.error(method + e.getMessage(), e);
                  }
                  catch (Exception e)
                  {
                      logger.error(method + e.getMessage(), e);
                  }
              }
          }
          // The flags prevent running an empty batch; with three entries of which one exists, two
          // inserts run first and then one update.
          if(add)
              DBUtil.executeBatch(insertStmt, SQL_ADD_CACHE_OBJECT);
          if(update)
              DBUtil.executeBatch(updateStmt, SQL_MOD_CACHE_OBJECT);
      }
      catch (SQLException e)
      {
          if (logger.isDebugEnabled())
          {
              while (e != null)
              {
                  logger.debug(method + e.getMessage());
                  e = e.getNextException();
              }
          }
          String msg = "Error in adding store.";
          // Unlike store, this log line carries no exception, so the cause shows only in the debug
          // chain above.
          logger.error(method  + msg);
          throw new Exception(msg);
      }
      finally
      {
          DBUtil.closeStatement(insertStmt);
          DBUtil.closeStatement(updateStmt);
          DBUtil.returnConnection(poolName, con);
      }
   }

   /**
    * Set insert statement for store
    * @param stmt
    * @param con
    * @param cacheStore
    * @throws Exception
    */
   private void setInsertStatement(PreparedStatement stmt, Connection con,
         CacheStore cacheStore) throws Exception
   {
      byte[] serializedMessage = null;
      try
      {
    	  // Serialization runs before getNextId, so an object that cannot be serialized throws
    	  // before any ID is drawn.
    	  serializedMessage = serializationService.serialize(cacheStore.getCacheObject());
      }
      catch (Exception ex)
      {
          logger.error(ex.getMessage(), ex);
          throw ex;
      }
       Timestamp timestamp = new Timestamp (System.currentTimeMillis());
       //generate next id ie the DB id for table
       int id = DBUtil.getNextId(con, getDbType(), CACHE_STORE_ID);
       int i = 1;
       stmt.setInt(i++, id);
       stmt.setString(i++, cacheStore.getCacheName());
       stmt.setString(i++, cacheStore.getCacheKey());
       // A missing class name is taken from the object's runtime class and written back into the
       // caller's CacheStore.
       if(cacheStore.getObjectClassName() == null)
       {
           //default set to class name
           String name = cacheStore.getCacheObject().getClass().getName();
           cacheStore.setObjectClassName(name);
       }
       stmt.setString(i++, cacheStore.getObjectClassName());
       stmt.setBytes(i++, serializedMessage);
       stmt.setTimestamp(i++, timestamp);
       // Created and last-updated get the same instant for a new row.
       stmt.setTimestamp(i, timestamp);
   }

   /**
    * Set data to update statement
    * @param stmt
    * @param con
    * @param cacheStore
    * @throws Exception
    */
   private void setUpdateStatement(PreparedStatement stmt, Connection con, CacheStore cacheStore) throws Exception
   {
	      byte[] serializedMessage = null;
	      try
	      {
	    	  // As on the insert path, a serialization failure is logged and rethrown before any
	    	  // parameter is bound.
	    	  serializedMessage = serializationService.serialize(cacheStore.getCacheObject());
	      }
	      catch (Exception ex)
	      {
	          ex.printStackTrace();
	          logger.error(ex.getMessage(), ex);
	          throw ex;
	      }
	       Timestamp timestamp = new Timestamp (System.currentTimeMillis());
	       int i = 1;
	       // Binding follows SQL_MOD_CACHE_OBJECT: blob, timestamp, then the name and key of the
	       // WHERE clause.
	       stmt.setBytes(i++, serializedMessage);
	       stmt.setTimestamp(i++, timestamp);
	       stmt.setString(i++, cacheStore.getCacheName());
	       stmt.setString(i, cacheStore.getCacheKey());
   }

   /**
    * @param cacheStore
    * @param extra
    * @throws Exception
    */
   @Override
   public boolean delete(CacheStore cacheStore, Map<String, Object> extra) throws Exception
   {
      final String method = "CacheStoreAdapterImpl.delete";
      Connection con = null;
      boolean deleteval = false;
      // When disabled the method reports false, the same as when no row matched.
      if(!isEnableCacheStore()){
    	  logger.debug(method + " ::Cache Store setting is disabled");
          return deleteval;
      }
      try
      {
          con = DBUtil.getConnection(poolName, true, 2);
          // The overload closes its own statement; this method only returns the connection.
          deleteval = delete(con, cacheStore, extra);
       }
       catch (SQLException e)
       {
           if (logger.isDebugEnabled()) 
           {
               while (e != null) 
               {
                   logger.debug(method + e.getMessage());
                   e = e.getNextException();
               }
           }
           String msg = "Error in adding store.";
           logger.error(method + msg, e);
           throw new Exception(msg);
       }
       finally
       {
           DBUtil.returnConnection(poolName, con);
       }
       return deleteval;
   }
   
   /**
    * @param cacheStoreList
    * @param extra
    * @throws Exception
    */
   @Override
   public void deleteAll(List<CacheStore> cacheStoreList, Map<String, Object> extra) throws Exception
   {
      final String method = "CacheStoreAdapterImpl.deleteAll";
      Connection con = null;
      
      // When disabled the list is ignored.
      if(!isEnableCacheStore()){
    	  logger.debug(method + " ::Cache Store setting is disabled");
          return;
      }
      
      try
      {
          // One connection is shared by every delete in the list.
          con = DBUtil.getConnection(poolName, true, 2);
          if(cacheStoreList != null && !cacheStoreList.isEmpty())
          {
              // There is no catch per entry, so the first SQLException ends the loop and later
              // entries are not deleted, while earlier deletes have already run.
              for (CacheStore cacheStore : cacheStoreList)
              {
                  // The result is ignored, so entries with no matching row pass silently.
                  delete(con, cacheStore, extra);
              }
          }
       }
       catch (SQLException e)
       {
           if (logger.isDebugEnabled()) 
           {
               while (e != null) 
               {
                   logger.debug(method + e.getMessage());
                   e = e.getNextException();
               }
           }
           String msg = "Error in deleteing store.";
           logger.error(method + msg, e);
           throw new Exception(msg);
       }
       finally
       {
           DBUtil.returnConnection(poolName, con);
       }
   }
   
   /**
    * @param con
    * @param cacheStore
    * @param extra
    * @return
    * @throws Exception
    */
   public boolean delete(Connection con, CacheStore cacheStore, Map<String, Object> extra) throws Exception
   {
       // The caller owns the connection; only the statement is closed here.
       PreparedStatement stmt  = null;
       boolean delete = false;
       int delVal = -1;
       try
       {
          stmt = DBUtil.prepareStatement(con, SQL_DEL_CACHE_OBJECT);
          int i =1;
          stmt.setString(i++, cacheStore.getCacheName());
          stmt.setString(i, cacheStore.getCacheKey());
          delVal = DBUtil.executeUpdate(stmt, SQL_DEL_CACHE_OBJECT);
          // True when at least one row was removed.
          if(delVal > 0)
             delete = true;          
       }
       catch (SQLException e)
       {
           throw e;
       }
       finally
       {
           DBUtil.closeStatement(stmt);
       }
       return delete;
   }
   
   /**
    * @param cacheStore
    * @param extra
    * @throws Exception
    */
   @Override
   public Object load(CacheStore cacheStore, Map<String, Object> extra) throws Exception
   {
      final String method = "CacheStoreAdapterImpl.load";
      PreparedStatement stmt  = null;
      ResultSet rs = null;
      Connection con = null;
      Object object = null;
      
      // When disabled the result is null, the same as a miss.
      if(!isEnableCacheStore()){
    	  logger.debug(method + " ::Cache Store setting is disabled");
          return null;
      }
      
      try
      {
         con = DBUtil.getConnection(poolName, true, 2);
         stmt = DBUtil.prepareStatement(con, SQL_GET_CACHE_OBJECT);
         int i =1;
         stmt.setString(i++, cacheStore.getCacheName());
         stmt.setString(i++, cacheStore.getCacheKey());
         rs = DBUtil.executeQuery(stmt, SQL_GET_CACHE_OBJECT);

         // With no matching row the result stays null; with several rows only the first is read.
         if (rs.next()) 
         {
            //deserialize object
            byte[] bytesArray = rs.getBytes(DB_CACHE_OBJECT);
            object = serializationService.deserialize(bytesArray);
         }
      }
      catch (SQLException e)
      {
         throw e;
      }
      catch (Exception e)
      {
          throw e;
      }
      finally
      {
         // The statement and result set are closed before the connection goes back to the pool.
         DBUtil.closeAll(stmt, rs);
         DBUtil.returnConnection(poolName, con);
      }
      return object;
   }
   
   /**
    * @param con
    * @param cacheStore
    * @param extra
    * @return
    * @throws Exception
    */
   private boolean recordExist(Connection con, CacheStore cacheStore, Map<String, Object> extra) throws Exception
   {
      // Runs on the caller's connection and leaves it open.
      PreparedStatement stmt  = null;
      ResultSet rs = null;
      boolean recordExist = false;
      try
      {
         stmt = DBUtil.prepareStatement(con, SQL_GET_CACHE_CNT);
         //set param
         int i =1;
         stmt.setString(i++, cacheStore.getCacheName());
         stmt.setString(i++, cacheStore.getCacheKey());
         rs = DBUtil.executeQuery(stmt, SQL_GET_CACHE_CNT);
         // get data
         if(rs.next())
         {
            // A count of 0 sends store to the insert path; a count of 2 sends it to the update
            // path, which rewrites both rows.
            int cnt = rs.getInt(1);
            if(cnt > 0)
                recordExist = true;
         }
      }
      catch (SQLException e)
      {
          throw e;
      }
      catch (Exception e)
      {
          throw e;
      }
      finally
      {
          DBUtil.closeAll(stmt, rs);
      }
      return recordExist;
   }
   
   /**
    * @param ageInDays
    * @param extra
    * @throws Exception
    */
   @Override
   public void purge(int ageInDays, Map<String, Object> extra) throws Exception
   {
      // The cutoff is the current date with its time fields cleared, moved back ageInDays days;
      // for ageInDays 30 that is thirty days before today.
      Calendar cal = Calendar.getInstance();
      cal.clear(Calendar.HOUR);
      cal.clear(Calendar.HOUR_OF_DAY);
      cal.clear(Calendar.MINUTE);
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MILLISECOND);
      cal.add(Calendar.DATE, -ageInDays);
      
      PreparedStatement stmt = null;
      Connection con = null;
      
      Timestamp targetTime = new Timestamp(cal.getTime().getTime());
      
      try
      {
         // purge does not check the enable flag, so it deletes old rows even while the store is
         // disabled.
         con = DBUtil.getConnection(poolName, true, 2);
         
         stmt = DBUtil.prepareStatement(con, SQL_PURGE_CACHE);
         int i = 1;
         stmt.setTimestamp(i, targetTime);
         // The count of deleted rows is discarded.
         DBUtil.executeUpdate(stmt, SQL_GET_CACHE_OBJECT);
      }
      catch (SQLException e)
      {
         throw e;
      }
      catch (Exception e)
      {
          throw e;
      }
      finally
      {
         DBUtil.closeStatement(stmt);
         //release connection
         DBUtil.returnConnection(poolName, con);
      }
   }

	/**
	 * Method for handling ConfigurationUpdate event 
	 * @param properties - Map of configuration values for Common Util
	 */
	public void updateConfiguration(Map<String, ?> properties) {
		
		if(properties == null || properties.isEmpty()) {
		    logger.warn("##OCB_CONFIG## --- EMPTY ConfigurationUpdate Received for Cache Store --- ##OCB_CONFIG##");	
		    // A null update is read as an empty one, so every setting keeps its value.
		    properties = java.util.Collections.emptyMap();
		} else {
			try{
				// Only non-empty updates are counted.
				updateCount++;
				logger.warn("CONFIGURATION UPDATE#" + updateCount + " :Cache Store");
			}
			catch(Exception e){
				updateCount = 0;
			}
			logger.info("ConfigurationUpdate Received: {}", properties);
		}
		// The flag changes only when the key is present; other settings are left as they were.
		if((String) properties.get(ENABLE_CACHE_STORE) != null){
		  // parseBoolean gives true only for "true" in any case; a value such as "yes" turns the
		  // store off.
		  setEnableCacheStore( Boolean.parseBoolean("" + properties.get(ENABLE_CACHE_STORE)));
		}
		
		logger.info("CacheStoreAdapterImpl Configuration updated successfully - {}", properties.toString());
	}

    /**
     * Static, so this reads the flag shared by every instance.
     */
    public static boolean isEnableCacheStore() {
        return enableCacheStore;
    }

    /**
     * The new value applies to every instance at its next flag check.
     */
    public static void setEnableCacheStore(boolean enableCacheStore) {
        CacheStoreAdapterImpl.enableCacheStore = enableCacheStore;
    }
   
}
