package com.galtezo.efs.adapters.profile;

import com.galtezo.beans.messages.Message;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.efs.adapters.profile.interfaces.CustomerAdapter;
import com.galtezo.efs.adapters.profile.interfaces.PushNotificationAdapter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 *
 * Implementation of the PushNotificationAdapter that delegates each message either to the
 * Firebase Cloud push notification adapter or to the default push notification adapter,
 * depending on whether an app registration exists for the recipient.
 */
public class HybridPushNotificationAdapterImpl implements PushNotificationAdapter {

    private static Logger _logger = LoggerFactory.getLogger(HybridPushNotificationAdapterImpl.class);
    	
	@Autowired
	@Qualifier("pushNotificationRef")
	private PushNotificationAdapter pushNotificationRef;
	
	@Autowired
	@Qualifier("firebaseCloudPushNotificationRef")
	private PushNotificationAdapter firebaseCloudPushNotificationRef;
	
	@Autowired
	@Qualifier("customerAdapterRef")
	private CustomerAdapter customerAdapter;
	
    /**
     * Initialize retrycount with 3.
     */
    private int retryCount = 3;
	
    /**
     * Initialize maxRetries with 10.
     */
	private int maxRetries = 10;
	
	private static final String PROFILE_ID = "PROFILE_ID";
	


 /** Send message
     * 
     * @param message the message to send
     * @return always null
     * @throws ProfileException if any error occurs
     * 
     */
    public String sendMessage(Message message) throws ProfileException {
    
    	String thisMethod = "HybridPushNotificationAdapterImpl.sendMessage";
    	
    	try{
    		
    		//Get the recipient user Id
    		Map map = message.getParameters();
    		int directoryId = 0;
    		if (map.get(PROFILE_ID) != null) {
            	// A value that is not an Integer throws ClassCastException here, which the catch
            	// below wraps in a ProfileException.
            	directoryId = (Integer) map.get(PROFILE_ID);
            }
    		// When PROFILE_ID is missing or zero, neither adapter is called and the method still
    		// returns null, so the message is not sent and no error is raised.
    		if (directoryId != 0 ) {
	    		//Check whether an app registration exists for the user's directoryID
	    		boolean isAppRegistration = customerAdapter.isAppRegistrationExists(null, directoryId, null); 
	    	
    			// Each message goes to exactly one adapter; if the Firebase send fails, the
    			// default adapter is not tried.
    			if (isAppRegistration) {
    				//App registration found, send message through the Firebase Cloud adapter
    				firebaseCloudPushNotificationRef.sendMessage(message);
    				
    			} else {
    				//No app registration, send message through the default push notification adapter
    				pushNotificationRef.sendMessage(message);
    				
    			}
    		}
	    	return null;
    		}
    	catch (Exception e){
	    	//If ProfileException, just pass it along
	        if (e instanceof ProfileException) {
	            // Rethrown unchanged so errors from the customer adapter or either delegate keep
	            // their own code and are not logged here.
	            throw (ProfileException) e;
	        }
	        // Any other exception, including runtime ones, is wrapped so callers only ever see
	        // ProfileException.
	        ProfileException cException = new ProfileException(2, e);
	        _logger.error( thisMethod, cException );
	        throw cException;
    	}
    	
	}
    

    /** Gets the retry count for this adapter. 
     * 
     * @return the retry count
     */
    public int getRetryCount(){
		return retryCount;
	
	}

    /** Gets the maxRetries for this adapter.
     * 
     * @return the maximum number of retries
     */
    public int getMaxRetries() {
        return maxRetries;
   }
    
    /** Sets the retry count for this adapter. 
     * 
     * @param retryCount the new retry count
     */
    public void setRetryCount(int retryCount){
		
		this.retryCount = retryCount;
		
		
	}
  
   

}
