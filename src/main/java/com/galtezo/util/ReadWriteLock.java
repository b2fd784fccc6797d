package com.galtezo.util;

/**
 * A read-write lock that the hanging lock detector watches: it can tell whether it has been held
 * so long that its holder may be hung.
 */
public interface ReadWriteLock {

    /**
     * Checks whether the lock has been held suspiciously long, and reports it if so.
     */
    void checkIfPossiblyHung();
}
