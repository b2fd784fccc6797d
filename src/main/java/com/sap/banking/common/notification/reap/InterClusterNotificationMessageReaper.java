package com.sap.banking.common.notification.reap;

import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.interfaces.ICacheService;
import com.sap.banking.common.cluster.interfaces.ClusterService;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.notification.adapter.interfaces.NotificationMessageAdapter;
import com.sap.banking.common.notification.beans.LastProcessedNotificationMessageInfo;
import com.sap.banking.common.notification.constants.NotificationScopeType;
import com.sap.banking.common.notification.exception.NotificationMessageException;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageReaper;
import com.sap.banking.common.notification.services.interfaces.NotifierService;
import com.sap.banking.configuration.services.CommonConfigService;
import com.sap.banking.configuration.services.beans.ConfigurationProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Runnable that, once per reap interval, lets one node of the cluster re-notify locally every
 * stored notification message newer than the cluster's last processed row id. Nodes coordinate
 * through a cache lock and a heart beat time kept in the cache. The loop ends only when isRunning
 * is cleared.
 */
public class InterClusterNotificationMessageReaper 
										implements NotificationMessageReaper, Runnable{

	/**
	 * Key of the cache entry that stores the last ICR heart beat time in the cluster
	 */
	private static String ICR_LAST_HEART_BEAT_TIME_KEY = "ICR_LAST_HEART_BEAT_TIME";
	
	/**
	 * Name of the cache lock taken while an ICR checks for and processes new messages
	 */
	private static String ICR_LOCK_NAME = "INTER_CLUSTER_REAPER_LOCK";
	
	/**
	 *  Intermediate variable to track the running state
	 */
	private AtomicBoolean isRunning = new AtomicBoolean();
	
	/**
	 *  The thread running the ICR loop, interrupted by shutdown
	 */
	private volatile Thread workerThread;
	
	/**
	 *  Intermediate variable to track the nascent state
	 */
	private AtomicBoolean isNascent = new AtomicBoolean();
	
	/**
	 *  Intermediate variable to track the initializaion state
	 */
	private AtomicBoolean isInitialized = new AtomicBoolean();
	
	/**
	 * Logging instance for logging operations
	 */
	private Logger log = LoggerFactory.getLogger(InterClusterNotificationMessageReaper.class);
	
	/**
	 * Property access for cluster configuration
	 */
	@Autowired
	@Qualifier("clusterConfigProperties")
	private ConfigurationProperties configProperties;
	
	/**
	 * {@link NotificationMessageAdapter} for processing notification message store operations.
	 */
	@Autowired
	private NotificationMessageAdapter notificationMessageAdapter;
	
	/**
	 * {@link ICacheService} for cache service operations
	 */
	@Autowired
	private ICacheService icacheService;
	
	/**
	 * {@link ClusterService} for cluster operations
	 */
	@Autowired
	private ClusterService clusterService;
	
	/**
	 * {@link NotifierService} to distribute messages to notifiers in the cluster
	 */
	@Autowired
	private NotifierService notifierService;
	
	/**
	 * {@link CommonConfigService} 
	 */
	@Autowired
	private CommonConfigService commonConfigServiceRef;
	
	/**
	 * Cluster name
	 */
	private String clusterName;
	
	/**
	 * Gets the start up delay
	 * 
	 * @throws Exception 
	 */
	public long getStartUpDelayInSeconds() throws Exception {
		// A value that is not a whole number throws. At start-up that shuts the ICR down.
		return Long.valueOf(configProperties.get("distributednotification.interclusterreaper.startupdelayinseconds"));
	}

	/**
	 * Gets the reap interval 
	 * 
	 * @throws Exception
	 */
	public long getReapIntervalInSeconds() throws Exception {
		// The value is in seconds and is read again on every use. Callers multiply by 1000 for
		// millisecond arithmetic.
		return Long.valueOf(configProperties.get("distributednotification.interclusterreaper.reapintervalinseconds"));
	}
	
	/**
	 * Constructor
	 */
	public InterClusterNotificationMessageReaper() {
		// A new instance starts running and nascent, so the first run() applies the start-up
		// delay.
		isRunning.set(true);
		isNascent.set(true);
	}
	
	@Override
	public void run() {
		workerThread = Thread.currentThread();
		long currentDateTime = Long.MIN_VALUE; //Current system time in millis
		long heartBeatDateTime = Long.MIN_VALUE; //Heart beat time in millis
		long lasProcessedNMRowId = Long.MIN_VALUE; //last processed NM row id
		long currentNMRowId = Long.MIN_VALUE; //Current NM row id
		boolean isICRLockedLocally  =  false;
		List<? extends NotificationMessage<? extends Serializable>> unprocessedNMlist = null; //List of un-processed NM rows
		NotificationMessage<? extends Serializable> currentNotificationMessage = null; //Current un-processed NM row
		/*
		 * To Prevent data load while server start-up, wait for a configurable number of seconds based on the 
		 * property distributednotification.interclusterreaper.startupdelayinseconds. When the delay time is exhausted,
		 * start the ICR loop  
		 * If the sleep is interrupted while ICR is shutting down (for example, for a proper bundle shutdown), 
		 * the start up wait ends
		 */
		if(isNascent.get()) {
			// If the delay cannot be read, timeDelay stays 0 and the wait is skipped. shutdown()
			// has already cleared isRunning, so the main loop never starts.
			long timeDelay = 0; //Time delay to start ICR in seconds
			try {
				timeDelay = getStartUpDelayInSeconds();
			} catch (Exception e) {				
				log.error("ICR got exception while getting startup delay time - (getStartUpDelayInSeconds). ICR will shutdown now.", e);
				shutdown();
			}
			
			try {
				/*
				 * Sleep in steps of 30 seconds, if there is an interrupt then keep waiting (unless it is for shutdown)
				 */
				while(timeDelay > 0) {
					try {
						log.info("DNF - ICR is waiting for the startUpDelay to be exhausted, " + timeDelay + "s left");
						Thread.sleep(30*1000);
					}catch (InterruptedException e) {
						log.warn("ICR was interrupted, unless this is for a shutdown ICR will resume");
						if(!isRunning.get()) {
							log.error("ICR has been asked to shutdown, exiting startup!");
							break;
						}						
					}
					timeDelay = timeDelay - 30;
				}
				log.info("ICR has woke up and will start reading DNF messages");
			} finally {
				// Cleared in finally so a later call to run() does not repeat the start-up delay.
				isNascent.set(false);
			}						
			log.debug("ICR is waking up after its start up delay sleep...");
		}
		
		/*
		 * ICR Loop
		 * Sleeps until the next reap is due, based on the heart beat time.
		 * If some other ICR in the cluster has already checked for messages in this cycle, skips to the next cycle.
		 * Else, gets the latest notification row id from the store and, if there are new rows, 
		 * iterates through each row and processes it.
		 * If interrupted, stores the last row processed and shuts down ICR.
		 * Updates the last processed row and the heart beat time once the list is completed.
		 *  
		 */
		while(isRunning.get()) {
			try {
				/*
				 * Init cluster name and the last processed notification message info of the cluster.
				 */
				if(!isInitialized.get()) {
					// isInitialized is set only after initialize() succeeds. A failure throws
					// InterruptedException, which ends the loop.
					clusterName = clusterService.getCurrentClusterName();
					initialize();
					isInitialized.set(true);
				}
								
				// Catches interrupts that arrived outside a blocking call, including the one
				// shutdown() raises.
				if(Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("ICR has been interrupted and will shut down now");
				}
				
				/*
				 * Sleep depending upon the reaping cycle time, if given cycle time was not reached.
				 * if heart beat time not found / corrupted, ICR will start the cycle from current system time 
				 * minus reaping time
				 */
				long sleepTime = ( (getReapIntervalInSeconds() * 1000) - 
							(System.currentTimeMillis() - getICRHeartBeatTime()) ); 
				// Sleeps out the rest of the interval since the shared heart beat. Example: with
				// an interval of 60 s and a heart beat 20 s old, this sleeps 60000 - 20000 = 40000
				// ms. A heart beat older than one interval gives a negative value and no sleep.
				if(sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
				
				/*
				 *Check if this is the converging ICR in the cluster. 
				 *If yes, carry-on with the loop
				 *Else, skip to the next cycle
				 */
				log.debug("ICR is awake now and will identify whether it needs to check for messages...");
				// Read again after the sleep because another node may have advanced it meanwhile.
				heartBeatDateTime = getICRHeartBeatTime();
				currentDateTime = System.currentTimeMillis();
				if((currentDateTime - heartBeatDateTime) > getReapIntervalInSeconds() * 1000) {
					
					/*
					 * Store the flag to indicate that
					 * cache lock has been obtained by this thread. 
					 * Helps to avoid exceptions at the barriers
					 */
					icacheService.lock(ICR_LOCK_NAME);					
					// The flag is set right after the lock is taken, so the finally block unlocks
					// only a lock this iteration holds. It is reset there for the next pass.
					isICRLockedLocally = true;
					/*
					 * Get heart beat time once again, in case other ICR or 
					 * process method has updated this value at this point(high contention scenarios)
					 */
					heartBeatDateTime = getICRHeartBeatTime();
					log.debug("Heartbeat Info : ICRHeartBeatTime = " + heartBeatDateTime + ". Current Time = " + currentDateTime);
					/*
					 * Perform basic validation to check if there is no other ICR 
					 * in the cluster for which it has not converged yet.
					 */
					if((currentDateTime - heartBeatDateTime) > getReapIntervalInSeconds() * 1000) {
						log.debug("ICR has identified that it needs to check for new notification messages, if any.");
						lasProcessedNMRowId = getLastProcessedNMRowId();
						// A negative row id is thrown as InterruptedException so the loop shuts
						// down instead of retrying.
						if(lasProcessedNMRowId < 0) {
							throw new InterruptedException("Last processed NM row id cannot be less than zero.");
						}
						currentNMRowId = notificationMessageAdapter.getLatestNotificationMessageRowId(clusterName);
						
						// The range is inclusive on both ends. Example: last processed 10 and
						// latest 15 fetch rows 11 to 15.
						if(currentNMRowId > lasProcessedNMRowId) {
							log.debug("ICR has identified that there are new notification messages [ "+ (lasProcessedNMRowId+1) + ", " +  currentNMRowId +" ] which needs to be processed.");
							unprocessedNMlist = notificationMessageAdapter.getUnprocessedNotificationMessages(clusterName,
																					lasProcessedNMRowId+1, currentNMRowId);
							// A null or empty list when the ids show new rows is a plain
							// Exception. It is logged, the lock is released and the heart beat
							// stays put, so the next cycle retries the same range.
							if(unprocessedNMlist != null && unprocessedNMlist.size() > 0) {
								
								/*
								 * prevProcessedNMRowId initialized as Min_Value, to identify if there are no 
								 * messages processed inside the loop. During exceptions like interrupts, a cache exception or
								 * a database exception if there are no messages processed inside the loop (to indicate this 
								 * prevProcessedNMRowId will carry this value), last processed nm will not be updated in cache  
								 */
								long prevProcessedNMRowId = Long.MIN_VALUE; 
								// Progress is saved per message only when the loop fails. After a
								// full pass the whole range up to currentNMRowId is saved, even if
								// the list held fewer rows than the range, so ids without a row
								// are never revisited.
								for(int index = 0; index < unprocessedNMlist.size(); index++) {
									try {
										currentNotificationMessage = unprocessedNMlist.get(index);
										log.debug("ICR is about to process notification message - " + currentNotificationMessage.getUUId());
										reapMessage(currentNotificationMessage);
										// The row id is recorded only after reapMessage returns,
										// so a message that throws is not counted as processed.
										// Messages that reapMessage skips for having no local
										// scope do count.
										prevProcessedNMRowId = currentNotificationMessage.getNotificationMessageRowId();
										// Thread.interrupted() clears the flag. The rethrown
										// exception reaches the outer catch, whose shutdown() sets
										// it again.
										if(Thread.interrupted()) {
											throw new InterruptedException("ICR got interrupted while processing notification messages."
														+ "[ " + Long.toString(lasProcessedNMRowId) + ", " + Long.toString(currentNMRowId) +" ] "
														+ "at " + currentNotificationMessage.getNotificationMessageRowId());
										}
									}
									catch (InterruptedException ie) {
										// This saves just the rows finished in this pass, so the
										// next cycle starts right after the last successful
										// message. If the save itself fails it throws its own
										// InterruptedException, which replaces this one.
										if(prevProcessedNMRowId != Long.MIN_VALUE) {
											updateLastProcessedNMInfo(prevProcessedNMRowId);
										}
										throw ie;
									}
									catch (Exception ex) {
										log.error("exception occured while processing messages",ex);
										if (prevProcessedNMRowId != Long.MIN_VALUE){
											updateLastProcessedNMInfo(prevProcessedNMRowId);
										}
										// Rethrown to the loop's general catch, which logs and
										// keeps running. The heart beat is not advanced, so the
										// next cycle starts again after the saved row and retries
										// the failed message.
										throw ex;
									}									
								}
								/*
								 * Once the un processed new messages have been processed successfully,
								 * update the last processed nm in the cache and the heart beat time
								 */
								updateLastProcessedNMInfo(currentNMRowId);
								updateICRHeartBeatTime(System.currentTimeMillis());
							} else {
								throw new Exception("Cannot find any rows to process.");
							}						
						} else {
							log.debug("ICR has identified that there are no new notification messages to be processed at this point of time.");
							/*
							 * In spite of nothing to be processed, update ICR heartbeat
							 */
							updateICRHeartBeatTime(System.currentTimeMillis());	
						}
					}
					else {
						/*
						 * Unlock and restart the first activity of the thread loop 
						 */
						log.debug("ICR has identified that it doesn't have to check for new messages at this "
								+ "point of time as some other ICR in this cluster has already done it.");
					}
				}
				else {
					/*
					 * Unlock and restart the first activity of the thread loop 
					 */
					log.info("ICR has identified that it doesn't have to check for new messages at this "
							+ "point of time");
				}
				
			} catch (InterruptedException ie) {
				log.error("The interrupted exception given below might be raised because of bundle shut down. Check prior logs.");
				log.error(ie.getMessage(), ie);
				// shutdown() clears isRunning and sets the interrupt flag on this thread again.
				shutdown(); //Set that the DNF has to be shut down and also raise a thread.interrupt()
				break; //Breaking out; the lock is released in the finally clause
			} catch (Exception e) {
				log.info("The exception given below occured in InterClusterNotificationMessageReaper. Assuming the condition is "
						+ "recoverable, this exception will not be propogated.");
				e.printStackTrace();
				log.error(e.getMessage(), e);
			} finally {
				/*
				 * Unlock, if not already done
				 */
				try{
					// Both the local flag and the cache state must agree before unlocking, so a
					// lock held by another node is never released here.
					if(isICRLockedLocally && icacheService.isLocked(ICR_LOCK_NAME)) {
						icacheService.unlock(ICR_LOCK_NAME);
					}
					isICRLockedLocally = false;
				} catch(CacheServiceException cse) {
					log.error("The following cache service exception can be safely ignored.");
					cse.printStackTrace();
				}								
			}
		}		
		log.error("ICR is shutting down!, DNF messages will no longer be processed");
		
	}

	/**
	 * Messages with no local-equivalent scope are skipped. Otherwise the passed message is changed
	 * in place: its scope id is replaced and persistence-required is cleared before it goes to
	 * notifierService.
	 */
	public void reapMessage(NotificationMessage<? extends Serializable> notificationMessage) throws Exception {
		long recomputedNMScope = Long.MIN_VALUE;
		
		recomputedNMScope = recomputeNMScope(notificationMessage);
		if(recomputedNMScope == Long.MIN_VALUE) {
			log.debug("There is no global scope associated with the notification message. " + 
						notificationMessage.getUUId() + " This message will be ignored by ICR.");
			return;
		} else {
			notificationMessage.setNotificationScopeTypeId(recomputedNMScope);
			notificationMessage.setPersistenceRequired(false);
			notifierService.notify(notificationMessage);
			log.info("Notification Message - " + notificationMessage.getUUId() + " got processed successfully.");
		}
	}
	
	/**
	 * Sets the flag for shutting down the ICR
	 */
	public void shutdown() {
		log.error("ICR Shutdown has been called, unless the server or bundle is shutting down, this should be investigated!");
		// The ICR thread is interrupted, whichever thread calls this.
		isRunning.set(false);
		Thread worker = workerThread;
		if (worker != null) {
			worker.interrupt();
		}
	}
	
	/**
	 * Initializes the necessary default values the ICR will need to conduct its checks
	 * @throws InterruptedException 
	 */
	private void initialize() throws InterruptedException {
		String clusterName = null;
		String localMemberIPAddress = null;
		LastProcessedNotificationMessageInfo lastProcessedNMInfo = null;
		boolean isCacheLockedLocally = false; //Identifies whether a cache lock was obtained on the cache locally so that a release can be done at the end
		//Cache has to be released in any case (this will be harmless otherwise). Done in finally block
		try {
			clusterName = clusterService.getCurrentClusterName();
			localMemberIPAddress = clusterService.getLocalNodeIdentifier();
			lastProcessedNMInfo = notificationMessageAdapter.getLastProcessedNotificationMessageInfo(clusterName);
			if(lastProcessedNMInfo == null) {
				icacheService.getWriteLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
				isCacheLockedLocally = true;
				/* 
				 * Since the retrieval could have happened in another executing thread, get info again from the store
				 * to sync with the cache. This is just to double check since the store was already compared once 
				 * already.
				 */
				lastProcessedNMInfo = notificationMessageAdapter.getLastProcessedNotificationMessageInfo(clusterName);
				if(lastProcessedNMInfo == null) {
					// A new cluster starts at row id 0, so its first reap covers rows from 1
					// upward.
					lastProcessedNMInfo = new LastProcessedNotificationMessageInfo(clusterName, 0, localMemberIPAddress, new Date());
					notificationMessageAdapter.addLastProcessedNotificationMessageInfo(lastProcessedNMInfo);
				}
			}
		} catch (CacheServiceException cse) {
			cse.printStackTrace();
			log.error("Cache service could be momentarily down. DNF will try to put the info directly into store now.", cse);
			try {
				notificationMessageAdapter.addLastProcessedNotificationMessageInfo(lastProcessedNMInfo);
			} catch(NotificationMessageException nme) {
				nme.printStackTrace();
				log.error("Cannot persist last processed notification message infor from store. ICR will shut down now.");
				throw new InterruptedException("Cannot fetch last processed notification message infor from store");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new InterruptedException(ex.getMessage());
		} finally {
			/*
			 * Unlock, if not already done
			 */
			try{
				// Released only when this call took the lock.
				if(icacheService.isKeyLocked(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName) && isCacheLockedLocally) {
					icacheService.releaseLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
					isCacheLockedLocally = false;
				}
			} catch(CacheServiceException cse) {
				log.error("The following cache service exception can be safely ignored.");
				cse.printStackTrace();
			}
		}
	}

	/**
	 * Updates the last processed NM info in cache and update the store only if required
	 * @param lastProcessedNMRowId
	 * @throws InterruptedException 
	 */
	private void updateLastProcessedNMInfo(long lastProcessedNMRowId) throws InterruptedException {
		LastProcessedNotificationMessageInfo lastProcessedNMInfo = null; //Current un-processed NM row
		String clusterName = null;
		String localMemberIPAddress = null; 
		boolean isCacheLockedLocally = false; //Identifies whether a cache lock was obtained on the cache locally so that a release can be done at the end
		boolean dbUpdateSuccessful = false; //Identifies whether update of last processed NM to db was successfull or not
		//Cache has to be released in any case (this will be harmless otherwise). Done in finally block
		try {
			clusterName = clusterService.getCurrentClusterName();
			localMemberIPAddress = clusterService.getLocalNodeIdentifier();
			lastProcessedNMInfo = new LastProcessedNotificationMessageInfo(clusterName, lastProcessedNMRowId, 
																localMemberIPAddress, new Date());
			/*
			 *  Get a write lock on the key
			 */
			icacheService.getWriteLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
			isCacheLockedLocally = true;
			// Read-only nodes keep the row id in the cache only.
			if(!commonConfigServiceRef.isReadOnlyNode()){
				notificationMessageAdapter.updateLastProcessedNotificationMessageInfo(lastProcessedNMInfo);
			}
			// This is set even when a read-only node skips the store, so the cache-failure path
			// does not attempt a store write there either.
			dbUpdateSuccessful = true;
			icacheService.put(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName, lastProcessedNMInfo);
		} catch (CacheServiceException cse) {
			log.error("CacheService Exception in updateLastProcessedNMInfo.", cse);
			cse.printStackTrace();
			if(!dbUpdateSuccessful) {
				try {
					if(!commonConfigServiceRef.isReadOnlyNode()){
						notificationMessageAdapter.updateLastProcessedNotificationMessageInfo(lastProcessedNMInfo);
						dbUpdateSuccessful = true;
					}
				} catch(NotificationMessageException nme) {
					nme.printStackTrace();
					log.error("Cannot update last processed notification message info to store. ICR will shut down now.");
					throw new InterruptedException("Cannot update last processed notification message info to store");
				}
			}
		} catch(Exception ex) {
			log.error("Exception occured in updateLastProcessedNMInfo()", ex);
			ex.printStackTrace();
			throw new InterruptedException("Cannot update last processed notification message info to store");
		} finally {
			/*
			 * Unlock, if not already done
			 */
			try{
				if(icacheService.isKeyLocked(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName) && isCacheLockedLocally) {
					icacheService.releaseLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
					isCacheLockedLocally = false;
				}
			} catch(CacheServiceException cse) {
				log.error("The following cache service exception can be safely ignored.");
				cse.printStackTrace();
			}
		}
	}
	
	/**
	 * Replace the NM notification scopes which are not valid for a local notifier 
	 * by their equivalent local notification scopes for ICR message processing   
	 * @param notificationMessage
	 * @return the equivalent local scope type id, or Long.MIN_VALUE if there is none
	 */
	private <V extends Serializable> long recomputeNMScope(NotificationMessage<V> notificationMessage) {
		long recomputedNMScope = Long.MIN_VALUE;
		//Get the applicable scopes
		EnumSet<NotificationScopeType> scopes = null;
		scopes = NotificationScopeType.getAllScopeTypes(notificationMessage.getNotificationScopeTypeId());
		for(NotificationScopeType scope : scopes) {
			if(scope.getEquivalentLocalNotificationScopeTypeId() != Long.MIN_VALUE) {
				recomputedNMScope = scope.getEquivalentLocalNotificationScopeTypeId();
				break;
			}
		}
		return recomputedNMScope;
	}

	/**
	 * Returns the heart beat time
	 * @throws InterruptedException 
	 */
	private long getICRHeartBeatTime() throws InterruptedException {
		String lastHeartBeatTimeStr = null;
		long heartBeatTime = 0;
		// 500 ms.
		long delayFactorForFirstTimeExecution = 500; //Ensures ICR gets started on the first try itself
		boolean isCacheLockedlocally = false;
		try {
			lastHeartBeatTimeStr = (String)icacheService.get(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
			if(lastHeartBeatTimeStr == null || lastHeartBeatTimeStr.trim().length() <= 0) {
				try{
					//Take a write lock for starting up ICR
					icacheService.getWriteLock(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
					isCacheLockedlocally = true;
					// Checked after the lock is taken. The rethrow still passes through the
					// finally block, which releases the lock.
					if(Thread.interrupted()) {
						throw new InterruptedException("ICR got interrupted while identifying heart beat time");
					}
					// Since the retrieval could have happened in another executing thread, Cache will be checked again 
					lastHeartBeatTimeStr = (String)icacheService.get(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
					if(lastHeartBeatTimeStr == null || lastHeartBeatTimeStr.trim().length() <= 0) {
						//Assume that ICR was not running and set the heart beat to one reap interval plus delayFactor in the past
						heartBeatTime = System.currentTimeMillis() - (getReapIntervalInSeconds() * 1000) - delayFactorForFirstTimeExecution;
						icacheService.put(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY, Long.toString(heartBeatTime));
					} else {
						heartBeatTime = Long.parseLong(lastHeartBeatTimeStr);
					}
				}
				catch (InterruptedException ie) {
					//Throw to calling method
					throw ie;
				} catch (Exception ex) {
					log.error("Error occured while identifying / initializing ICR heartbeat. "
							+ "Defaulting heart beat time to run within next " + delayFactorForFirstTimeExecution + 
							"This error is recoverable assuming that cache service  was momentarily down. "
							+ "If this error occurs conssitently please notify support.", ex);
					ex.printStackTrace();
					//Assume that ICR was not running and set the heart beat to one reap interval plus delayFactor in the past
					heartBeatTime = System.currentTimeMillis() - (getReapIntervalInSeconds() * 1000) - delayFactorForFirstTimeExecution;
				} finally{
					try{
						if(icacheService.isKeyLocked(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY) && isCacheLockedlocally) {
							icacheService.releaseLock(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
							isCacheLockedlocally = false;
						}
					} catch(CacheServiceException cse) {
						log.error("The following cache service exception can be safely ignored.");
						cse.printStackTrace();
					}
				}
			} else {
				heartBeatTime = Long.parseLong(lastHeartBeatTimeStr);
			}	
		} catch (InterruptedException ie) {
			//Throw to calling method
			throw ie;
		} catch (Exception ex) {
			log.error("Error occured while identifying ICR heartbeat. "
					+ "Defaulting heart beat time to run within next " + delayFactorForFirstTimeExecution + 
					"This error is assumed to be recoverable. "
					+ "If this error occurs conssitently please notify support.", ex);
			ex.printStackTrace();
			try {
				heartBeatTime = System.currentTimeMillis() - (getReapIntervalInSeconds() * 1000) - delayFactorForFirstTimeExecution;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return heartBeatTime;
	}

	/**
	 * Updates ICR heart beat time in cache depending on the heartBeatTime calculated
	 * @param heartBeatTime
	 */
	private void updateICRHeartBeatTime(long heartBeatTime) {
		// The heart beat only moves forward. The check outside the lock skips locking when the new
		// value is older, and the check under the lock writes only a strictly greater value, so an
		// equal value takes the lock but writes nothing. Errors are logged and swallowed, leaving
		// the old heart beat and making the next cycle due at once.
		String currentHeartBeatTimeStr = null;
		long currentHeartBeatTime = Long.MIN_VALUE;
		boolean isCacheLockedlocally = false;
		try {
			currentHeartBeatTimeStr = (String)icacheService.get(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
			if(currentHeartBeatTimeStr == null || currentHeartBeatTimeStr.trim().length() <= 0 || 
					(heartBeatTime >= Long.parseLong(currentHeartBeatTimeStr.trim()))) {				
				icacheService.getWriteLock(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
				isCacheLockedlocally = true;
				currentHeartBeatTimeStr = (String)icacheService.get(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
				if(currentHeartBeatTimeStr == null || currentHeartBeatTimeStr.trim().length() <= 0) {
					icacheService.put(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY, Long.toString(heartBeatTime));
				} else {
					currentHeartBeatTime = Long.parseLong(currentHeartBeatTimeStr.trim());
					if(heartBeatTime > currentHeartBeatTime) {
						icacheService.put(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY, Long.toString(heartBeatTime));
					}
				}				
			}
		} catch (CacheServiceException cse) {
			log.error("Cache Service exception occured while updating ICR heartbeat."
					+ "This error is assumed to be recoverable. If this error occurs conssitently please notify support.", cse);
			cse.printStackTrace();
		} catch (Exception ex) {
			log.error("Error occured while updating ICR heartbeat."
					+ "This error is assumed to be recoverable. If this error occurs conssitently please notify support.", ex);
			ex.printStackTrace();
		} finally{
			try{
				if(icacheService.isKeyLocked(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY) && isCacheLockedlocally) {
					icacheService.releaseLock(CacheConstants.PLATFORM_MAP, ICR_LAST_HEART_BEAT_TIME_KEY);
					isCacheLockedlocally = false;
				}
			} catch(CacheServiceException cse) {
				log.error("The following cache service exception can be safely ignored.");
				cse.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the last processed notification message row id in a cluster.
	 * @throws InterruptedException
	 */
	private long getLastProcessedNMRowId() throws InterruptedException {
		String clusterName = null;
		LastProcessedNotificationMessageInfo lastProcessedNMInfo = null;
		boolean isCacheLockedLocally = false; //Identifies whether a cache lock was obtained on the cache locally so that a release can be done at the end
		try {
			clusterName = clusterService.getCurrentClusterName();
			lastProcessedNMInfo = (LastProcessedNotificationMessageInfo) 
					icacheService.get(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
			if(lastProcessedNMInfo == null) {				
				icacheService.getWriteLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
				isCacheLockedLocally = true;
				lastProcessedNMInfo = (LastProcessedNotificationMessageInfo) 
											icacheService.get(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
				if(lastProcessedNMInfo == null) {
					lastProcessedNMInfo = notificationMessageAdapter.getLastProcessedNotificationMessageInfo(clusterName);
					if(lastProcessedNMInfo == null) {
						log.error("Cannot find last processed notification message info for the cluster " + clusterName + "ICR will shut down now");
						throw new InterruptedException("Cannot find last processed notification message info for the cluster " + clusterName);
					}
				}
			}
			return lastProcessedNMInfo.getNotificationMessageRowId();
		} catch (CacheServiceException cse) {
			log.error("Cache service could be momentarily down. DNF will try to fetch the info directly from store now.", cse);
			try {
				lastProcessedNMInfo = notificationMessageAdapter.getLastProcessedNotificationMessageInfo(clusterName);
			} catch (NotificationMessageException nme) {
				nme.printStackTrace();
				log.error("Cannot fetch last processed notification message infor from store. ICR will shut down now.");
				throw new InterruptedException("Cannot fetch last processed notification message infor from store");
			}
			if(lastProcessedNMInfo == null) {
				log.error("Cannot find last processed notification message info for the cluster " + clusterName + "ICR will shut down now");
				throw new InterruptedException("Cannot find last processed notification message info for the cluster " + clusterName);
			}
			return lastProcessedNMInfo.getNotificationMessageRowId();
		} catch (InterruptedException ie) {
			//Throw to calling method
			throw ie;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InterruptedException(ex.getMessage());
		} finally {
			/*
			 * Unlock, if not already done
			 */
			try{
				if(icacheService.isKeyLocked(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName) && isCacheLockedLocally) {
					icacheService.releaseLock(CacheConstants.DNF_LAST_PROCESSED_NM_INFO, clusterName);
					isCacheLockedLocally = false;
				}
			} catch(CacheServiceException cse) {
				log.error("The following cache service exception can be safely ignored.");
				cse.printStackTrace();
			}
		}
	}
	
	public ConfigurationProperties getConfigProperties() {
		return configProperties;
	}

	public void setConfigProperties(ConfigurationProperties configProperties) {
		this.configProperties = configProperties;
	}

}
