/*
 * Listens for additions and updates in a Hazelcast map whose String keys have the form
 * directoryId|categoryId and whose values are Budget objects, and saves each budget through the
 * register adapter on a background thread. updateRegisterTransaction splits and parses the key,
 * then submits a BudgetUpdateTask to a cached thread pool. The task builds a SecureUser carrying
 * the directory id as its profile id and calls addRegisterCategoryBudget. Errors at either stage
 * are logged and never reach the caller, and shutdown stops the pool from taking new tasks.
 */
package com.sap.banking.common.cache;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.register.Budget;
import com.galtezo.efs.adapters.profile.interfaces.RegisterAdapter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.util.OSGIUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterTransactionForcastEntryListener implements EntryAddedListener<Object, Object>, EntryUpdatedListener<Object, Object> {

	private final static Logger logger = LoggerFactory.getLogger(RegisterTransactionForcastEntryListener.class);

	private final ExecutorService executorService = Executors.newCachedThreadPool();

	@Override
	public void entryAdded(EntryEvent<Object, Object> entryEvent) {
		Object eventObject = entryEvent.getValue();
		Object keyObject = entryEvent.getKey();
		logger.info(" In the RegisterTransactionForcastEntryListener.entryAdded. Cache - " + CacheConstants.REGTRANS_FORECAST_SINK + "-"
				+ keyObject);
		this.updateRegisterTransaction(keyObject, eventObject);
	}

	@Override
	public void entryUpdated(EntryEvent<Object, Object> entryEvent) {
		Object eventObject = entryEvent.getValue();
		Object keyObject = entryEvent.getKey();
		logger.info(" In the RegisterTransactionForcastEntryListener.entryUpdated. Cache - " + CacheConstants.REGTRANS_FORECAST_SINK + "-"
				+ keyObject);
		this.updateRegisterTransaction(keyObject, eventObject);
	}

	private void updateRegisterTransaction(Object keyObject, Object eventObject) {

		String Key = null;
		Budget budget = null;
		try {
			if (keyObject != null) {

				if (keyObject instanceof String) {
					Key = (String) keyObject;
				}

				// A value that is not a Budget leaves budget null, so the event is ignored without
				// logging.
				if ((eventObject != null) && (eventObject instanceof Budget)) {
					budget = (Budget) eventObject;

				}

				if ((Key != null) && (budget != null)) {
					// Key format: directoryId|categoryId
					String[] keyParts = Key.split("\\|");
					// A key with no pipe, such as "12", yields a single part and is logged as
					// invalid.
					if (keyParts != null && keyParts.length >= 2) {
						String directoryId = keyParts[0];
						String catId = keyParts[1];
						// A non-numeric part makes parseInt throw NumberFormatException, which the
						// outer catch logs, and no task is submitted.
						int dirId = Integer.parseInt(directoryId);
						int categoryId = Integer.parseInt(catId);
						Runnable cacheTask = new BudgetUpdateTask(dirId, categoryId, budget);
						executorService.submit(cacheTask);
					} else {
						logger.error("Error in RegisterTransactionForcastEntryListener.updateRegisterTransaction invalid Key - " + Key);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in RegisterTransactionForcastEntryListener.updateRegisterTransaction ", e);
		}
	}

	public void shutdown() {
		try {
			executorService.shutdown();
		} catch (Exception e) {
			logger.error("Error while shutting down the executer service.");
		}
	}

	class BudgetUpdateTask implements Runnable {

		private Budget budget = null;
		private int directoryId = 0;
		private int catId = 0;

		BudgetUpdateTask(int directoryId, int categoryId, Budget budget) {
			this.directoryId = directoryId;
			this.catId = categoryId;
			this.budget = budget;
		}

		@Override
		public void run() {
			try {
				RegisterAdapter registerAdapter = (RegisterAdapter) OSGIUtil.getBean("registerAdapterRef");
				SecureUser secureUser = new SecureUser();
				// The adapter learns the directory only through this bare SecureUser; its other
				// fields keep their defaults.
				secureUser.setProfileID(this.directoryId);
				registerAdapter.addRegisterCategoryBudget(catId, secureUser, budget);

			} catch (Throwable t) {
				// The log line names both ids so a failed insert can be traced to its cache key.
				logger.error("Error while Inserting Budget for DirectoryID - " + directoryId + " and category Id  -" + catId);
			}
		}

	}

}
