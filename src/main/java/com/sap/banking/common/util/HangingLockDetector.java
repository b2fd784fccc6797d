/*
 * Runs a background thread that, about once a minute, asks every registered ReadWriteLock to check
 * whether it may be hung. Locks join and leave the static list through register and unregister,
 * which share the list's monitor with the scan in run. terminate asks the loop to end through the
 * volatile _stopping flag and waits for run to acknowledge it. getInstance does not start the
 * thread.
 */
package com.sap.banking.common.util;

import com.galtezo.util.ReadWriteLock;
import com.galtezo.util.logging.DebugLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class HangingLockDetector extends Thread {
    private static int CHECK_INTERVAL = 60000;        // sleep time between checks for possible hung synchronized methods
    private static volatile short _stopping = 0;        // Flag to tell thread to stop running (0-false, 1-true, -1-exited)
    private static List<ReadWriteLock> _lockList = new LinkedList<ReadWriteLock>();

    private static HangingLockDetector _instance = null;

    public HangingLockDetector() {
        super("HangingLockDetector");
    }

    public static HangingLockDetector getInstance() {
        if (_instance == null) {
            _instance = new HangingLockDetector();
        }
        return _instance;
    }

    public void run() {
        final String method = "HangingLockDetector.run: ";
        String msg = method + "Detector thread is now running.";

        DebugLog.log(Level.INFO, msg);

        try {
            long sleepTime = 0;
            Iterator<ReadWriteLock> iterator = null;
            ReadWriteLock lock = null;

            // The first pass has sleepTime 0, so the locks are checked at once.
            while (_stopping == 0) {
                try {
                    if (sleepTime > 0) {
                        this.sleep(sleepTime);
                    }
                } catch (Exception e) {
                }

                // Checked again after sleeping because terminate sets the flag and interrupts the
                // sleep; without this check the loop would run one more scan.
                if (_stopping != 0) {
                    break;
                }

                long start = System.currentTimeMillis();

                // Holding the list's monitor for the whole scan keeps register and unregister from
                // changing the list mid-iteration; they wait until the scan ends.
                synchronized (_lockList) {
                    iterator = _lockList.iterator();

                    while (iterator.hasNext()) {
                        lock = iterator.next();

                        try {
                            lock.checkIfPossiblyHung();
                        } catch (Exception e) {
                            DebugLog.log(method + e.toString());
                        }
                    }
                    iterator = null;
                }
                // Subtracts the scan's own duration so scans start about CHECK_INTERVAL apart. A
                // 2000 ms scan leaves 58000 ms to sleep, and a scan longer than 60000 ms gives 0,
                // so the next scan starts right away.
                sleepTime = CHECK_INTERVAL - (System.currentTimeMillis() - start);
                if (sleepTime <= 0) {
                    sleepTime = 0;
                }
            }
        } finally {
            msg = method + " exiting...";
            DebugLog.log(Level.INFO, msg);

            // -1 tells terminate that run has returned.
            _stopping = -1;

        }
    }

    public static void register(ReadWriteLock lock) {
        if (lock != null) {
            synchronized (_lockList) {
                _lockList.add(lock);
            }
        }
    }

    public static void unregister(ReadWriteLock lock) {
        if (lock != null) {
            synchronized (_lockList) {
                _lockList.remove(lock);
            }
        }
    }

    public static synchronized void terminate() {
        final String method = "HangingLockDetector.terminate: ";

        // Only the first call acts; once the flag is 1 or -1, later calls return without logging.
        if (_stopping == 0) {
            try {
                _stopping = 1;

                _instance.interrupt();

                // wait until run() has left its loop and set the flag to -1, if the thread is alive
                while (_stopping == 1 && _instance.isAlive()) {
                    try {
                        // This is Thread.sleep on the calling thread, polling every 100 ms.
                        sleep(100);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            String msg = method + "Thread terminated.";
            DebugLog.log(Level.INFO, msg);
        }
    }

    public void finalize() {
        terminate();
        _lockList = null;
        _instance = null;
    }

}
