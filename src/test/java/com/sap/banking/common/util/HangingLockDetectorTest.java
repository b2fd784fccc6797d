/*
 * Holds a write lock longer than its limit and waits for the running hang detector to log a
 * WARNING on the DebugLog logger that names that lock. A java.util.logging handler collects
 * warning messages from whatever thread logs them. The test wakes the detector, polls for up to
 * ten seconds, and then releases the lock and detaches the handler.
 */
package com.sap.banking.common.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.util.ReadWriteLock;
import com.sap.banking.initializers.TestServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class HangingLockDetectorTest {

    @Test
    void reportsALockHeldPastItsLimit() throws Exception {
        TestServer.context(); // the start runs the detector
        // A random UUID makes the name unique, so a warning about any other lock cannot satisfy
        // the check.
        String name = "test-rwlock-" + UUID.randomUUID();
        // A copy-on-write list is used because the detector's thread adds messages while the test
        // thread streams over them.
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    warnings.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger debugLog = Logger.getLogger("DebugLog");
        debugLog.addHandler(handler);
        ReadWriteLock lock = new ReadWriteLock(name, 20);
        lock.getWriteLock();
        try {
            Thread.sleep(50);
            // The detector checks every 60 s; an interrupt ends its wait and it checks at once.
            HangingLockDetector.getInstance().interrupt();
            long end = System.currentTimeMillis() + 10_000;
            while (warnings.stream().noneMatch(w -> w.contains(name)) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue(warnings.stream().anyMatch(w -> w.contains("ReadWriteLock " + name + " has been held")));
        } finally {
            // Releasing in finally means no lock stays held and no extra handler stays on the
            // shared logger for later tests, even when the assertion fails.
            lock.releaseWriteLock();
            debugLog.removeHandler(handler);
        }
    }
}
