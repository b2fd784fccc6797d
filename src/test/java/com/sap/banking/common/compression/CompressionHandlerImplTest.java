/*
 * Checks that the compression handler produces text that differs from its input and decompresses
 * back to it, and that text which is not its compressed output is rejected with a
 * CompressionException.
 */
package com.sap.banking.common.compression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.banking.common.compression.interfaces.CompressionHandler;
import com.sap.banking.common.exception.CompressionException;
import com.sap.banking.initializers.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CompressionHandlerImplTest {

    private final CompressionHandler handler = TestServer.bean("compressionHandlerRef", CompressionHandler.class);

    @Test
    void compressedTextDecompressesToTheOriginal() {
        // The JSON is repeated twenty times so that the input is long and repetitive and the
        // compressed form clearly differs from it.
        String text = "{\"payee\":\"Alice\",\"amount\":\"12.50\"}".repeat(20);
        String compressed = handler.compress(text);
        assertNotEquals(text, compressed);
        assertEquals(text, handler.decompress(compressed));
    }

    @Test
    void textThatIsNotCompressedIsRejected() {
        // Valid Base64 of bytes that were never compressed, so decompress must fail rather than
        // return text.
        String plain = Base64.getEncoder().encodeToString("not gzip".getBytes(StandardCharsets.UTF_8));
        assertThrows(CompressionException.class, () -> handler.decompress(plain));
    }
}
