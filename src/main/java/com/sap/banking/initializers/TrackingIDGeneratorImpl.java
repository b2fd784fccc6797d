/*
 * Builds tracking IDs from a static instance ID, the current epoch milliseconds and a counter that
 * restarts at each new millisecond; initialize sets the instance ID shared by all instances.
 */
package com.sap.banking.initializers;

import com.galtezo.util.logging.TrackingIDGeneratorInterface;

/**
 * Tracking ID generator built from the instance ID, the current time and a per-millisecond counter.
 */
public class TrackingIDGeneratorImpl implements TrackingIDGeneratorInterface {

    private static String instanceID = "01";

    private static long lastMillis = 0;

    private static long lastMillisCnt = 0;

    public void initialize(String serverID) {
        instanceID = serverID;
    }

    public synchronized String GetNextID() {
        long millis = System.currentTimeMillis();

        if (millis == lastMillis) {
            ++lastMillisCnt;
        }
        else {
            lastMillisCnt = 0;
        }
        lastMillis = millis;

        // Counts below 10 get a leading zero, so the third ID within one millisecond ends in 02;
        // from 10 on, the count is appended as is.
        if (lastMillisCnt < 10) {
            return instanceID + millis + "0" + lastMillisCnt;
        }
        else {
            return instanceID + millis + lastMillisCnt;
        }
    }
}
