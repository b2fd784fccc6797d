package com.sap.banking.commonutil.interceptors.cache;

import com.galtezo.csil.beans.entitlements.Channel;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.ChannelAdapter;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.constants.CacheConstants;
import com.sap.banking.common.interceptors.BaseCacheInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The ChannelInterceptor class implements cache enablement for the Channel adapter.
 */

@Aspect
public class ChannelInterceptor extends BaseCacheInterceptor {

	/**
	 * One key under the master channel cache holds the whole channel list. All three read methods
	 * use this key.
	 */
	private static final String _CACHE_MASTER_CHANNEL_LIST_KEY = CacheConstants.ENTITLEMENT_MASTER_CHANNELS + "_KEY";

	/*
	 * The channel adapter ref for loading channels when the cache holds no
	 * channel list.
	 */
	@Autowired
	@Qualifier("channelAdapterRef")
	private ChannelAdapter channelAdapter;

	/**
	 * Initializes the channel interceptor.
	 */
	@Override
	public void initialize() {

		String thisMethod = "ChannelInterceptor.initialize";
		cacheId = CacheConstants.ENTITLEMENT_MASTER_CHANNELS;
		initialized = true;
		logger.info(thisMethod + ": Initialization complete.");
	}

	/**
	 * Caches master Channel list.
	 * 
	 * @param joinPoint
	 *            Object containing proceed information for the join point.
	 * @return The master channel list.
	 * @throws ProfileException
	 *             if something went wrong with the adapter or service call.
	 * @throws CacheServiceException
	 *             if something related to the cache service went wrong.
	 * @throws Throwable
	 *             Thrown if something went wrong with the service/adapter.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.getChannels(..))")
	public List<Channel> getChannels(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		// Read-through cache for the full channel list. A null or empty cached list counts as a
		// miss. An empty adapter result is never stored, so each call then goes back to the
		// adapter.
		final String thisMethod = "ChannelInterceptor.getChannels";

		List<Channel> masterChannelList = new ArrayList<Channel>();
		List<Channel> channelist = null;

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			masterChannelList = (List<Channel>) joinPoint.proceed();
			return masterChannelList;
		}

		// Check whether the cache service is initialized or not
		checkCacheServiceInit();

		// Cache service is enabled and initialized. Try fetching the master
		// channel list from cache.
		try {

			channelist = (List<Channel>) cacheService.get(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);
			if (channelist != null && !channelist.isEmpty()) {

				masterChannelList = channelist;
			} else {

				masterChannelList = (List<Channel>) joinPoint.proceed();
				if (masterChannelList != null && !masterChannelList.isEmpty()) {
					// Aquire Write Lock on cache
					cacheService.getWriteLock(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);
					cacheService.put(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY, masterChannelList);

				}

			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// When the cache fails, the adapter result is returned without being cached.
			masterChannelList = (List<Channel>) joinPoint.proceed();
			return masterChannelList;

		} catch (ProfileException ex) {
			throw ex;
		} finally {
			// This runs on every exit, including the cache-failure fallback. The lock is released
			// only when the cache service reports the key locked, so the hit path, which takes no
			// lock, does nothing here.
			try {
				// Release Write Lock on cache if its held by local key
				if (cacheService.isKeyLocked(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY))
					cacheService.releaseLock(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);

			} catch (CacheServiceException cse) {
				// Write lock release failed. Log the error on server console
				logError("The following cache service exception can be safely ignored.", cse);
			}
		}
		return masterChannelList;
	}

	/**
	 * Returns the ids of the cached channels but never fills the cache. Passing a map in args[0]
	 * that contains the key "NO_CACHE" bypasses the cache whatever the key's value.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.getChannelIds(..))")
	public List<String> getchannelIds(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "ChannelInterceptor.getchannelIds";
		List<String> masterChannelList = new ArrayList<String>();
		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			masterChannelList = (List<String>) joinPoint.proceed();
			return masterChannelList;
		}

		Object[] args = joinPoint.getArgs();

		if (args != null && args.length > 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) args[0];

			if (map != null && map.containsKey("NO_CACHE")) {
				masterChannelList = (List<String>) joinPoint.proceed();
				return masterChannelList;
			}

		}
		List<Channel> channelist = null;
		checkCacheServiceInit();

		try {
			channelist = (List<Channel>) cacheService.get(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);
			if (channelist != null && !channelist.isEmpty()) {
				for (Channel channel : channelist) {
					String channelName = channel.getId();
					masterChannelList.add(channelName);
				}

			} else {
				// On a miss the adapter answers directly and the cache stays empty. Only
				// getChannels or getChannelById store the list.
				masterChannelList = (List<String>) joinPoint.proceed();

			}
			return masterChannelList;
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			masterChannelList = (List<String>) joinPoint.proceed();
			return masterChannelList;

		} catch (ProfileException ex) {
			throw ex;
		}

	}

	/**
	 * Looks up one channel in the cached list and returns null when no id matches.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.getChannelById(..))")
	public Channel getChannelById(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "ChannelInterceptor.getChannelById";
		Channel channel = null;
		List<Channel> channelList = null;

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			channel = (Channel) joinPoint.proceed();
			return channel;
		}

		// Check whether the cache service is initialized or not
		checkCacheServiceInit();

		Object[] args = joinPoint.getArgs();
		// Args[0] must be the channel id String. Any other type throws ClassCastException before
		// the try block.
		String channelId = (String) args[0];

		// Cache service is enabled and initialized. Try fetching the master
		// channel list from cache and look up the channel in it.
		try {
			channelList = (List<Channel>) cacheService.get(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);
			if (channelList != null && !channelList.isEmpty()) {

				for (Channel tempChannel : channelList) {

					// Ids compare case-insensitively, so "ABC" and "abc" find the same channel.
					// The first match wins.
					if (tempChannel.getId().equalsIgnoreCase(channelId)) {
						channel = tempChannel;
						break;
					}
				}
			} else {
				// On a miss the whole list is loaded through the adapter ref and cached, not just
				// the requested channel.
				channelList = channelAdapter.getChannels(new HashMap());

				if (channelList != null && !channelList.isEmpty()) {
					// Aquire Write Lock on cache
					cacheService.getWriteLock(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);
					cacheService.put(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY, channelList);
					for (Channel tempChannel : channelList) {

						if (tempChannel.getId().equalsIgnoreCase(channelId)) {
							channel = tempChannel;
							break;
						}
					}
				}
			}
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			channel = (Channel) joinPoint.proceed();
			return channel;

		} catch (ProfileException ex) {
			throw ex;
		} finally {
			try {
				// Release Write Lock on cache if its held by local key
				if (cacheService.isKeyLocked(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY))
					cacheService.releaseLock(cacheId, _CACHE_MASTER_CHANNEL_LIST_KEY);

			} catch (CacheServiceException cse) {
				// Write lock release failed. Log the error on server console
				logError("The following cache service exception can be safely ignored.", cse);
			}
		}

		return channel;
	}

	/**
	 * Write operations clear the whole channel cache before the write, so the next read reloads
	 * the list from the adapter.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.addChannel(..))")
	public void addChannel(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "ChannelInterceptor.addChannel";

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			joinPoint.proceed();
			return;
		}

		try {
			cacheService.clear(cacheId);
			joinPoint.proceed();
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			// If clearing fails, the write still goes ahead and the cached list is left as it was.
			joinPoint.proceed();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Clears the channel cache before deleting, as addChannel does.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.delChannel(..))")
	public void delChannel(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "ChannelInterceptor.deleteEntitlementProfile";

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			joinPoint.proceed();
			return;
		}

		// Check whether the cache service is initialized or not
		checkCacheServiceInit();

		try {
			cacheService.clear(cacheId);
			joinPoint.proceed();
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			joinPoint.proceed();
		} catch (ProfileException ex) {
			throw ex;
		}
	}

	/**
	 * Clears the channel cache before modifying, as addChannel does.
	 */
	@Around("execution(public * com.sap.banking.commonutil.adapters.channel.ChannelAdapterImpl.modChannel(..))")
	public void modChannel(final ProceedingJoinPoint joinPoint) throws CacheServiceException, Throwable {

		final String thisMethod = "ChannelInterceptor.modChannel";

		// Check whether cache service is enabled or not at subsystem level
		if (!cacheService.isEnabled(cacheId)) {
			// Cache service is not enabled. Proceed with adapter method call.
			joinPoint.proceed();
			return;
		}

		// Clear the channel cache before modifying the channel
		try {
			cacheService.clear(cacheId);
			joinPoint.proceed();
		} catch (CacheServiceException e) {
			logError(thisMethod, e);

			joinPoint.proceed();
		} catch (Exception ex) {
			throw ex;
		}
	}

}
