/*
 * Copies the customer category from Hazelcast customer-segment entries into the
 * "cache_RetailCustomers" cache, off the listener thread. Added and updated events both go to
 * updateCustomerCategory, which queues a CategoryUpdateTask on a cached thread pool only when the
 * key is a String and the value is a Customer. The task parses the key as an integer user id and
 * queries the retail cache for matching customers. If any match, each one gets the new category
 * and is written back. Otherwise the user is loaded through the customer adapter, mapped to a
 * Customer, given the category and stored. Each stage logs its failures and swallows them, so no
 * exception reaches Hazelcast.
 */
package com.sap.banking.common.cache.listener;

import com.galtezo.beans.user.User;
import com.galtezo.csil.beans.entitlements.EntitlementGroup;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.sap.banking.common.cache.exceptions.CacheServiceException;
import com.sap.banking.common.cache.exceptions.DistributedQueryException;
import com.sap.banking.common.cache.interfaces.DistributedQueryService;
import com.sap.banking.common.util.OSGIUtil;
import com.sap.banking.datapoint.beans.Customer;
import com.sap.banking.entitlements.bo.interfaces.EntitlementsAdmin;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for added or updated customer segment cache entries and copies the customer category
 * into the retail customer cache.
 */

public class CustomerSegmentEntryListener implements EntryAddedListener<Object, Object>, EntryUpdatedListener<Object, Object> {

    private static String DEFAULT_BANK_ID = "1000";

    /** The logger. */
    private final static Logger logger = LoggerFactory.getLogger(CustomerSegmentEntryListener.class);

    /** The executor service. */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Entry added.
     * 
     * @param entryEvent
     *            the entry event
     */
    public void entryAdded(EntryEvent<Object, Object> entryEvent) {
        Object value = entryEvent.getValue();
        Object key = entryEvent.getKey();
        logger.info(" In the CustomerSegmentEntryListener.entryAdded. Cache - cache_CustomerSegments " + key);
        // Returns once the task is queued, so the cache write happens later on a pool thread and
        // not within the Hazelcast event callback.
        updateCustomerCategory(key, value);
    }

    /**
     * Entry updated.
     * 
     * @param entryEvent
     *            the entry event
     */
    public void entryUpdated(EntryEvent<Object, Object> entryEvent) {
        Object value = entryEvent.getValue();
        Object key = entryEvent.getKey();
        logger.info(" In the CustomerSegmentEntryListener.entryUpdated. Cache - cache_CustomerSegments " + key);
        // Updated entries take the same path as added ones, so a changed segment overwrites the
        // category just as a new entry sets it.
        updateCustomerCategory(key, value);
    }

    /**
     * Quietly drops events it cannot use. For example, an Integer key 42 leaves directoryId null,
     * and a null value leaves customer null, so in both cases no task is queued.
     */
    private void updateCustomerCategory(Object key, Object value) {

        String directoryId = null;
        Customer customer = null;
        try {

            if (key != null) {
                if (key instanceof String) {
                    directoryId = (String) key;
                }

                if ((value != null) && (value instanceof Customer)) {
                    customer = (Customer) value;
                }

                if ((directoryId != null) && (customer != null)) {
                    Runnable cacheTask = new CategoryUpdateTask(directoryId, customer);
                    // A cached pool starts threads as needed, so a burst of events does not wait
                    // behind a slow lookup. After shutdown, submit throws
                    // RejectedExecutionException, which the catch below logs.
                    executorService.submit(cacheTask);
                }
            }

        } catch (Exception e) {
            logger.error("Error in CacheEntryListener.entryEvicted ", e);
        }
    }

    /**
     * Shutdown.
     */
    public void shutdown() {
        try {
            // Stops new submissions but neither waits for nor cancels tasks already queued.
            executorService.shutdown();
        } catch (Exception e) {
            logger.error("Error while shutting down the executer service.");
        }
    }

    /**
     * The Class CategoryUpdateTask.
     */
    class CategoryUpdateTask implements Runnable {

        /** The directory id. */
        private String directoryId;

        /** The customer bean. */
        private Customer customer;

        /**
         * 
         * Instantiates a new category update task.
         * 
         * @param directoryId
         * @param customer
         */
        public CategoryUpdateTask(String directoryId, Customer customer) {
            this.directoryId = directoryId;
            this.customer = customer;
        }

        /**
         * Run.
         */
        @Override
        public void run() {
            try {

                // An empty id is skipped. A non-numeric id such as "abc" makes parseInt throw
                // NumberFormatException, which the Throwable catch below logs without its stack
                // trace.
                if ((directoryId != null) && !directoryId.isEmpty()) {

                    int userId = Integer.parseInt(directoryId);

                    // Runs on the pool thread. Unchecked exceptions from the load, such as a
                    // ClassCastException, end up in the catch below.
                    CustomerSegmentEntryListener.this.loadCustomerToCache(userId, customer);

                }
            } catch (Throwable t) {
                logger.error("Error while modifying the Register transaction categories");
            }
        }
    }

    /**
     * Load customer to cache.
     * 
     * @param directoryId
     *            the directory id
     * @param customerBean
     *            the customer bean
     */
    private void loadCustomerToCache(int directoryId, Customer customerBean) {
        Customer customer = null;
        int customerType = 2;
        final String thisMethod = "loadCustomerToCache";

        try {

            DistributedQueryService distributedQueryService = (DistributedQueryService) OSGIUtil.getBean(DistributedQueryService.class);

            // Builds the query from the numeric id, so directoryId 1234 gives the expression id=
            // '1234'.
            String queryExpr = "id= '" + directoryId + "'";

            Set<Object> filteredConsumers = distributedQueryService.executeQuery("cache_RetailCustomers", queryExpr);

            // Any number of matches are each updated. Only an empty or null result set leads to
            // loading the user from the adapter.
            if (CollectionUtils.isNotEmpty(filteredConsumers)) {

                for (Object object : filteredConsumers) {

                    // Assumes every value in the retail cache is a Customer. Any other type throws
                    // ClassCastException, which is not caught in this method.
                    customer = (Customer) object;
                    customer.setCustomerCategory(customerBean.getCustomerCategory());
                    logger.info("Customer already in  customer cache so updating customerCategory=" + customerBean.getCustomerCategory() + " of Customer=" + customer.getId());

                    // Stores the bean with its new category back under its own id, so later reads
                    // of the cache see the change.
                    distributedQueryService.putCacheItem("cache_RetailCustomers", customer.getId(), customer);
                }
            } else {
                // not cached yet: load the user through the customer adapter
                CustomerAdapter customerAdapter = (CustomerAdapter) OSGIUtil.getBean("customerAdapterRef");

                // A lookup failure throws ProfileException, which the first catch below logs.
                User user = customerAdapter.getUserById(directoryId);
                // mapUserToCustomer returns null when mapping stops part-way, and nothing is
                // written to the cache then.
                customer = mapUserToCustomer(user);
                if (customer == null) {
                    return;
                }
                // The category always comes from the segment entry, never from the loaded user.
                customer.setCustomerCategory(customerBean.getCustomerCategory());
                logger.info("Customer not  in  customer cache so adding Customer with  customerCategory=" + customerBean.getCustomerCategory() + " of Customer=" + customer.getId());

                distributedQueryService.putCacheItem("cache_RetailCustomers", customer.getId(), customer);

            }

        } catch (ProfileException pe) {
            // Only these three checked exceptions are handled here. Runtime exceptions pass up to
            // CategoryUpdateTask.run.
            logger.error("Error occurred while loading customers to cache customerType : " + customerType, pe);
        } catch (CacheServiceException cse) {
            logger.error("Error occurred while loading customers to cache " + customerType, cse);
        } catch (DistributedQueryException e) {
            logger.error("Failed to update cache", e);
        }
    }

    /**
     * Map user to customer.
     * 
     * @param user
     *            the user
     * @return the customer
     */
    private Customer mapUserToCustomer(User user) {

        // Fills a new bean field by field from the user. A null user throws at the first getter,
        // and the catch then yields null.
        Customer customer = new Customer();
        final String thisMethod = "mapUserToCustomer";
        // On any failure the catch below returns null rather than a partly filled bean.
        try {

            customer.setId(user.getId());
            customer.setFirstName(user.getFirstName());
            customer.setLastName(user.getLastName());
            customer.setMiddleName(user.getMiddleName());
            customer.setUserName(user.getUserName());
            customer.setSortableFullNameWithLoginId(user.getSortableFullNameWithLoginId());
            customer.setCity(user.getCity());
            customer.setState(user.getState());
            customer.setStateCode(user.getStateCode());
            customer.setAffiliateBankID(user.getAffiliateBankID());
            // An unknown status code maps to null, and a null status throws, which makes the whole
            // mapping return null.
            customer.setAccountStatus(mapAccountStatus(user.getAccountStatus()));
            customer.setBankId(user.getBankId());
            // The entitlement group is looked up through OSGi. If the lookup returns null,
            // getGroupName below throws and the method returns null.
            EntitlementsAdmin entitlementsAdminBO = (EntitlementsAdmin) OSGIUtil.getBean(EntitlementsAdmin.class);
            EntitlementGroup entitlementGroup = entitlementsAdminBO.getEntitlementGroup(user.getEntitlementGroupId());
            // Stores the group id as the string form of the user's numeric entitlement group id.
            customer.setGroupId(String.valueOf(user.getEntitlementGroupId()));
            customer.setGroupName(entitlementGroup.getGroupName());
            customer.setMaskSSN(user.getMaskSSN());
            customer.setCustomerType(user.getCustomerType());


        } catch (Exception e) {
            logger.error("Error occurred while loading Customer Notification to cache ", e);
            return null;
        }

        return customer;

    }

    /**
     * Map account status.
     * 
     * @param accountStatus
     *            the account status
     * @return the string
     */
    private String mapAccountStatus(String accountStatus) {

        String status = null;

        // Compares against the codes as strings: "0" ENROLLED, "1" ACTIVE, "2" INACTIVE, "64"
        // TEMP_INACTIVE, "8" DELETED. Any other code, for example "4", leaves status null.
        if (accountStatus.equals(String.valueOf(0))) {
            status = "ENROLLED";
        } else if (accountStatus.equals(String.valueOf(1))) {
            status = "ACTIVE";
        } else if (accountStatus.equals(String.valueOf(2))) {
            status = "INACTIVE";

        } else if (accountStatus.equals(String.valueOf(64))) {
            status = "TEMP_INACTIVE";

        } else if (accountStatus.equals(String.valueOf(8))) {
            status = "DELETED";
        }
        return status;

    }

}
