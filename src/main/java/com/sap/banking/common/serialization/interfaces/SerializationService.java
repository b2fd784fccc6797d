/*
 * Defines a two-way conversion between objects and bytes.
 */
package com.sap.banking.common.serialization.interfaces;

/**
 * Turns objects into bytes for storage in the database, and back.
 */
public interface SerializationService {

    byte[] serialize(Object object) throws Exception;

    /**
     * Reverses serialize; the caller must cast the result to the type it expects.
     */
    Object deserialize(byte[] objectAsBytes) throws Exception;
}
