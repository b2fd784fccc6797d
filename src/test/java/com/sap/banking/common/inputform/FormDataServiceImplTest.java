/*
 * Tests that FormDataService saves and reads back input forms for profile 77001, and inspects the
 * persisted record through DirectoryDataService. A data map with a nested map, quotes, backslashes
 * and an encrypted field comes back equal after a round trip. The raw stored data is compressed,
 * and inside it the encrypted field is held as plain text with a marker prefix. Reading a form
 * that was never saved throws InputFormException.
 */
package com.sap.banking.common.inputform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtezo.services.directorydata.interfaces.DirectoryDataService;
import com.sap.banking.beans.directorydata.DirectoryData;
import com.sap.banking.common.beanmapper.interfaces.BeanMapper;
import com.sap.banking.common.compression.interfaces.CompressionHandler;
import com.sap.banking.common.endpoint.v1_0.beans.SecureUser;
import com.sap.banking.common.inputform.beans.InputForm;
import com.sap.banking.common.inputform.exception.InputFormException;
import com.sap.banking.common.inputform.interfaces.FormDataService;
import com.sap.banking.initializers.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormDataServiceImplTest {

    private static final int PROFILE = 77001;

    private final FormDataService service = TestServer.bean(FormDataService.class);

    /**
     * Save, read and the direct DirectoryData query all use these same identifying fields, so they
     * address one record; only componentId varies between tests.
     */
    private static InputForm form(String componentId) {
        InputForm form = new InputForm();
        form.setNamespace("INPUT_FORM_DATA");
        form.setChannelType("All");
        form.setComponentType("TRANSFER");
        form.setComponentName("transferForm");
        form.setComponentId(componentId);
        return form;
    }

    private static SecureUser user() {
        SecureUser user = new SecureUser();
        user.setProfileId(PROFILE);
        return user;
    }

    @Test
    void savedFormIsReadBackAndStoredCompressedAndDecrypted() throws Exception {
        // A time-based component id keeps each run's record separate.
        String componentId = "form-" + System.nanoTime();
        BeanMapper beanMapper = TestServer.bean("beanMapper", BeanMapper.class);
        // The same bean mapper later decrypts the value read back, so the test can compare the
        // card number in clear.
        String secret = beanMapper.encrypt("4111");
        Map<String, Object> nested = new HashMap<>();
        nested.put("iban", "DE00 1234");
        Map<String, Object> data = new HashMap<>();
        data.put("payee", "Alice");
        // Quotes and a backslash check that escaping survives the serialize and parse round trip.
        data.put("note", "Rent \"May\" C:\\temp");
        data.put("card", secret);
        data.put("address", nested);
        InputForm toSave = form(componentId);
        toSave.setData(data);
        service.saveForm(user(), toSave, null);

        InputForm read = service.getForm(user(), form(componentId), null);
        assertEquals(componentId, read.getComponentId());
        assertEquals("Alice", read.getData().get("payee"));
        assertEquals(data.get("note"), read.getData().get("note"));
        // The card is encrypted again on read, under a new IV, so the text differs from the saved one.
        assertNotEquals(secret, read.getData().get("card"));
        assertEquals("4111", beanMapper.decrypt((String) read.getData().get("card")));
        // The nested map must come back as an equal map, not as a flattened or stringified value.
        assertEquals(nested, read.getData().get("address"));

        DirectoryData query = new DirectoryData();
        query.setProfileID(PROFILE);
        query.setNameSpace("INPUT_FORM_DATA");
        query.setChannelType("All");
        query.setComponentType("TRANSFER");
        query.setComponentName("transferForm");
        query.setComponentId(componentId);
        // Reads the raw stored data directly, without the decompression and decryption that
        // FormDataService applies.
        String stored = TestServer.bean(DirectoryDataService.class).getFormDetails(null, query, null).getData();
        // The payee name is absent from the raw text, showing the stored form is not readable
        // JSON.
        assertFalse(stored.contains("Alice"));
        String json = TestServer.bean("compressionHandlerRef", CompressionHandler.class).decompress(stored);
        // After decompression the card appears as "TO_ENCRYPT-4111", so the service decrypts
        // encrypted values before storing and marks them for encryption again on read.
        assertTrue(json.contains("\"TO_ENCRYPT-4111\""), json);
    }

    @Test
    void aFormNeverSavedIsAnError() {
        // A fresh component id guarantees that no form exists under it.
        assertThrows(InputFormException.class, () -> service.getForm(user(), form("none-" + System.nanoTime()), null));
    }
}
