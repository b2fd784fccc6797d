/*
 * Runs every check against both serialization beans named in BEANS. A map must come back equal
 * after serialize and then deserialize, and null must serialize to null. An object that cannot be
 * written, or bytes that cannot be read, must make the call throw.
 */
package com.sap.banking.common.serialization.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.banking.common.serialization.interfaces.SerializationService;
import com.sap.banking.initializers.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Both copies: the primary binarySerializationService (commonutil) and commonBinarySerializationService (common). */
class BinarySerializationServiceTest {

    private static final String[] BEANS = { "binarySerializationService", "commonBinarySerializationService" };

    @Test
    void eachCopyRoundTripsAnObject() throws Exception {
        // Looking up SerializationService by type alone must resolve to the commonutil class, so
        // that bean is the one used wherever the type is requested without a name.
        assertEquals(com.sap.banking.commonutil.serialization.services.BinarySerializationService.class,
                TestServer.bean(SerializationService.class).getClass());
        Map<String, Object> value = new HashMap<>();
        value.put("account", "100001");
        value.put("limit", 2500);
        for (String name : BEANS) {
            SerializationService service = TestServer.bean(name, SerializationService.class);
            // HashMap equality compares every entry, so both the String and the Integer value must
            // survive the round trip unchanged.
            assertEquals(value, service.deserialize(service.serialize(value)), name);
            assertNull(service.serialize(null), name);
        }
    }

    @Test
    void eachCopyRejectsWhatItCannotSerializeOrRead() {
        for (String name : BEANS) {
            SerializationService service = TestServer.bean(name, SerializationService.class);
            // assertThrows accepts any Exception subtype, so the exact exception each copy raises
            // is left open.
            assertThrows(Exception.class, () -> service.serialize(new Object()), name);
            assertThrows(Exception.class, () -> service.deserialize(new byte[] { 1, 2, 3 }), name);
        }
    }
}
