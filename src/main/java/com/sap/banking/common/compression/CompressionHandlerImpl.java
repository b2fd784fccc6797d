/*
 * Turns strings into gzip-compressed text and back. compress gzips the string's bytes and passes
 * them to the injected EncodingHandler to get a string. decompress reverses this with
 * EncodingHandler.decode followed by gunzip. Both convert between bytes and strings with the
 * platform default charset, so a round trip relies on the same default on both sides.
 */
package com.sap.banking.common.compression;

import com.sap.banking.common.compression.interfaces.CompressionHandler;
import com.sap.banking.common.encoding.interfaces.EncodingHandler;
import com.sap.banking.common.exception.CompressionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CompressionHandlerImpl implements CompressionHandler{

    protected static Logger logger = LoggerFactory.getLogger(CompressionHandlerImpl.class);
    /**
     * Encoding Handler
     */
    @Autowired
    private EncodingHandler encodingHandler;

    /**
     * @see com.sap.banking.common.compression.interfaces.CompressionHandler#compress(java.lang.String)
     */
    @Override
    public String compress(String data) throws CompressionException {

        String compressedStr = "";
        ByteArrayOutputStream outputStream;
        GZIPOutputStream gzip;
        byte[] compressed;

        try {
            outputStream = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(outputStream);
            // getBytes uses the platform default charset, which must match the one new String uses
            // in decompress.
            gzip.write(data.getBytes());
            // Closing the gzip stream finishes compression and writes the gzip trailer; reading
            // outputStream before this would give incomplete data.
            gzip.close();

            compressed = outputStream.toByteArray();

            // Encode the gzipped data as a string
            compressedStr = encodingHandler.encodeString(compressed);

            // Close the stream
            outputStream.close();

        } catch (IOException e) {
            logger.error("Error in compressing data::", e);
            // The IOException is only logged; the thrown CompressionException carries a fixed
            // message.
            throw new CompressionException("Error in compressing the data");
        }
        return compressedStr; 
    }

    /**
     * @see com.sap.banking.common.compression.interfaces.CompressionHandler#decompress(java.lang.String)
     */
    @Override
    public String decompress(String data) throws CompressionException {

        String decompressData = "";
        byte[] compressedData;
        ByteArrayInputStream bis;
        GZIPInputStream gis;
        byte[] result;

        try {

            compressedData = encodingHandler.decode(data);

            bis = new ByteArrayInputStream(compressedData);
            gis = new GZIPInputStream(bis);

            // Reads until the end of the gzip stream. Input that is not valid gzip fails here or
            // in the constructor with an IOException, which becomes a CompressionException.
            result = IOUtils.toByteArray(gis);
            decompressData = new String(result);

            // Close the streams
            gis.close();
            bis.close();

        } catch (IOException e) {
            logger.error("Unable to decompress the data", e);
            throw new CompressionException("Unable to decompress the data");
        }
        return decompressData;
    }
}
