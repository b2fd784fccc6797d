/*
 * Reacts to additions and updates in a Hazelcast map whose keys are Integer register ids and whose
 * values are RegisterTransaction objects, handing each valid pair to a background task on a cached
 * thread pool. The task looks up the register adapter bean through OSGIUtil, updates the
 * transaction's category id, resolves the register's directory id and then clears that directory's
 * cached register transactions. Clearing locks the directory entry first and each transaction key
 * in turn, and a finally block releases any lock still held. shutdown stops the pool from
 * accepting new tasks.
 */
package com.sap.banking.common.cache;

import com.galtezo.beans.register.RegisterTransaction;
import com.galtezo.efs.adapters.profile.interfaces.RegisterAdapter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.sap.banking.common.cache.beans.RegisterTransactionCacheKey;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.util.OSGIUtil;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterTransactionEntryListener implements EntryAddedListener<Object, Object>, EntryUpdatedListener<Object, Object> {

	private final static Logger logger = LoggerFactory.getLogger(RegisterTransactionEntryListener.class);

	/**
	 * The cached pool creates threads on demand, so the listener callbacks return without waiting
	 * on the adapter or the cache work.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	@Override
	public void entryAdded(EntryEvent<Object, Object> entryEvent) {
		Object eventObject = entryEvent.getValue();
		Object keyObject = entryEvent.getKey();
		logger.info(" In the RegisterTransactionEntryListener.entryAdded. Cache - cache_RegTransSink " + keyObject);
		// entryAdded and entryUpdated both route to the same method, so a put that creates an
		// entry and one that replaces it both trigger a category update.
		this.updateRegisterTransaction(keyObject, eventObject);
	}

	@Override
	public void entryUpdated(EntryEvent<Object, Object> entryEvent) {
		Object eventObject = entryEvent.getValue();
		Object keyObject = entryEvent.getKey();
		logger.info(" In the RegisterTransactionEntryListener.entryUpdated. Cache - cache_RegTransSink " + keyObject);
		this.updateRegisterTransaction(keyObject, eventObject);
	}

	private void updateRegisterTransaction(Object keyObject, Object eventObject) {

		Integer Key = null;
		RegisterTransaction regTransaction = null;
		try {
			if (keyObject != null) {

				if (keyObject instanceof Integer) {
					Key = (Integer) keyObject;
				}

				if ((eventObject != null) && (eventObject instanceof RegisterTransaction)) {
					regTransaction = (RegisterTransaction) eventObject;
					// The map key is taken as the register id and written onto the transaction
					// before hand-off, overriding any register id the value carried.
					regTransaction.setRegisterId(Key.intValue());
				}

				// Only an Integer key paired with a RegisterTransaction value reaches the pool; a
				// value of any other type is dropped without logging.
				if ((Key != null) && (regTransaction != null)) {
					Runnable CacheTask = new CategoryUpdateTask(regTransaction);
					executorService.submit(CacheTask);
				}
			}
		} catch (Exception e) {
			logger.error("Error in CacheEntryListener.entryEvicted ", e);
		}
	}

	/**
	 * New tasks are refused after this call, but tasks already submitted are not interrupted and
	 * still run.
	 */
	public void shutdown() {
		try {
			executorService.shutdown();

		} catch (Exception e) {
			logger.error("Error while shutting down the executer service.");
		}
	}

	class CategoryUpdateTask implements Runnable {

		private RegisterTransaction registerTransaction = null;

		CategoryUpdateTask(RegisterTransaction registerTransaction) {
			this.registerTransaction = registerTransaction;
		}

		@Override
		public void run() {
			try {
				// The bean is looked up on every run rather than held, so whatever adapter is
				// registered at run time is used.
				RegisterAdapter registerAdapter = (RegisterAdapter) OSGIUtil.getBean("registerAdapterRef");
				registerAdapter.updateRegisterTransactionCategoryId(registerTransaction);
				// The directory id is fetched after the category update, keyed by the register id
				// the listener set on the transaction.
				int directoryId = registerAdapter.getDirectoryId(registerTransaction.getRegisterIdValue());
				clearRegisterTransactionCacheData(directoryId);

			} catch (Throwable t) {
				// Any Throwable, including a failed bean lookup, ends the task here, and the cache
				// is then not cleared.
				logger.error("Error while modifying the Register transaction categories");
			}
		}

		/**
		 * Cache API to clear cached transaction from cache.
		 * 
		 * @param directoryId
		 */
		public void clearRegisterTransactionCacheData(int directoryId) throws CacheServiceException {

			final String thisMethod = "clearRegisterTransactionCacheData";
			String cacheId = CacheConstants.REGISTER_TRANSACTIONS;
			// keys stays null until the lookup succeeds, and the finally block relies on that to
			// skip per-key unlocking.
			Set<RegisterTransactionCacheKey> keys = null;
			ICacheService cacheService = null;

			try {
				cacheService = (ICacheService) OSGIUtil.getBean(ICacheService.class);

				// Get the register transaction cache keys stored under the
				// directory id.
				keys = (Set<RegisterTransactionCacheKey>) cacheService.get(cacheId, directoryId);
				// A null set means nothing is cached for this directory, so no locks are taken and
				// nothing is deleted.
				if (keys != null) {

					// The directory entry stays locked for the whole loop so its key set and the
					// entries it names are removed together.
					cacheService.getWriteLock(cacheId, directoryId);

					// Each key is locked, deleted and released in turn; for keys A and B the order
					// is lock A, delete A, release A, then the same for B.
					for (RegisterTransactionCacheKey registerTransactionCacheKey : keys) {

						// Remove each register transaction entry under its own lock.
						cacheService.getWriteLock(cacheId, registerTransactionCacheKey);
						cacheService.delete(cacheId, registerTransactionCacheKey);
						cacheService.releaseLock(cacheId, registerTransactionCacheKey);
					}

					// Delete cross reference directory id key from the cache.
					cacheService.delete(cacheId, directoryId);
					// The directory lock is released only after its cross-reference entry has been
					// deleted.
					cacheService.releaseLock(cacheId, directoryId);
				}

			} catch (CacheServiceException cse) {
				// Failures are logged at debug level and swallowed; the finally block then
				// releases locks left behind by a partial run.
				logger.debug("CacheUtils.clearRegisterTransactionCacheData: ", cse);
			}

			catch (Exception e) {
				logger.debug("CacheUtils.clearRegisterTransactionCacheData: ", e);
			} finally {
				try {
					// After a failure midway the directory key or some transaction keys may still
					// be locked, so each is checked and released; on the success path these checks
					// find nothing held.
					if (cacheService.isKeyLocked(cacheId, directoryId)) {
						cacheService.releaseLock(cacheId, directoryId);
					}

					if (keys != null) {
						for (RegisterTransactionCacheKey key : keys) {
							if (cacheService.isKeyLocked(cacheId, key)) {
								cacheService.releaseLock(cacheId, key);
							}
						}
					}
				} catch (CacheServiceException cse) {
					logger.error(thisMethod, cse);
				}
			}
		}

	}

}
