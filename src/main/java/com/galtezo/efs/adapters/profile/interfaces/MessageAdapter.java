package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.messages.GlobalMessageSearchCriteria;
import com.galtezo.beans.messages.GlobalMessages;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.util.HashMap;

/**
 * Profile adapter for messages.
 */
public interface MessageAdapter {

    /**
     * @return the global messages of the user's bank that match the criteria
     */
    GlobalMessages getGlobalMessages(SecureUser secureUser, GlobalMessageSearchCriteria criteria, HashMap extra)
            throws ProfileException;
}
