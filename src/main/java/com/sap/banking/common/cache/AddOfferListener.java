package com.sap.banking.common.cache;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.sap.banking.common.beans.Offer;
import com.sap.banking.common.util.OSGIUtil;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description - EntryAddedListener that will be sent event about new offer being added.
 *              This class serves to translate the Hazelcast Events to OSGI Events.
 */
public class AddOfferListener implements EntryAddedListener<Object, Object>
{
    Logger logger = LoggerFactory.getLogger(AddOfferListener.class);
    private EventAdmin eventAdmin;  //To send events to alerts.

    //Information to be passed with the offer event to Alert Service
    private String PROP_OFFER_ID = "offerId";
    private String PROP_USER_ID  = "userId";

    @Override
    public void entryAdded(EntryEvent<Object, Object> entryEvent) {
        logger.debug("New Offer Added.");
        logger.debug("Offer: " + entryEvent.getValue());

        //Send the alert based off of the information in the offer.

        if (entryEvent.getValue() instanceof Offer) {
            Offer offer = (Offer) entryEvent.getValue();
            logger.debug("Offer Message Id: " + offer.getMessageId());

            Dictionary properties = new Hashtable();
            properties.put(PROP_OFFER_ID, offer.getMessageId());
            properties.put(PROP_USER_ID, offer.getUserId());

            // The EventAdmin is looked up on every added entry rather than once when the listener
            // is created.
            eventAdmin = (EventAdmin) OSGIUtil.getBean(EventAdmin.class);


            // Handlers receive this only if they subscribe to this exact topic. They read the
            // offerId and userId properties.
            Event event = new Event("com/sap/banking/offer/ImmediateAlert", properties);
            // sendEvent delivers to all handlers before it returns, so slow handlers hold up this
            // listener callback.
            eventAdmin.sendEvent(event);
        }
    }
}
