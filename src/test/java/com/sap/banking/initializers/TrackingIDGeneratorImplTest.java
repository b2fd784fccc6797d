/*
 * Draws 20000 tracking IDs from four threads at the same time and checks that no ID is handed out
 * twice.
 */
package com.sap.banking.initializers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galtezo.util.logging.TrackingIDGenerator;

class TrackingIDGeneratorImplTest {

    @Test
    void handsOutDistinctIdsToConcurrentCallers() throws Exception {
        // Called only to start the server before any ID is drawn.
        TestServer.context();
        // A concurrent set keeps a duplicate only once, so its size counts distinct IDs.
        Set<String> ids = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            Future<?>[] callers = new Future<?>[4];
            for (int t = 0; t < callers.length; t++) {
                callers[t] = pool.submit(() -> {
                    for (int i = 0; i < 5000; i++) {
                        ids.add(TrackingIDGenerator.GetNextID());
                    }
                });
            }
            for (Future<?> caller : callers) {
                // Rethrows any failure from a caller and gives each caller up to 30 seconds.
                caller.get(30, TimeUnit.SECONDS);
            }
        } finally {
            pool.shutdownNow();
        }
        // Four callers times 5000 IDs makes 20000, so any smaller size means a duplicate.
        assertEquals(20000, ids.size());
    }
}
