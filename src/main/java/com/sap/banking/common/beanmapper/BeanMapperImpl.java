/*
 * Encrypts strings to Base64 text and decrypts them back with one shared AES key.
 * updateConfiguration must run with the setting before either operation, because key() throws
 * IllegalStateException while no key is set. Each call builds its own Cipher, so calls from
 * several threads share only the key.
 */
package com.sap.banking.common.beanmapper;

import com.sap.banking.common.beanmapper.interfaces.BeanMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean mapper that encrypts values with AES under the key of the setting beanmapper.encryption.key
 * (hashed to 256 bits) and gives them as Base64 text; the same value always gives the same text.
 * decrypt gives null for a value that is not such a text, so plain values pass unchanged.
 */
public class BeanMapperImpl implements BeanMapper {

    private static final Logger logger = LoggerFactory.getLogger(BeanMapperImpl.class);

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Null until updateConfiguration sees the setting. A later call without the setting, or with
     * null properties, keeps the old key.
     */
    private SecretKeySpec key;

    /**
     * Takes the key from the setting beanmapper.encryption.key.
     */
    public void updateConfiguration(Map<String, ?> properties) throws Exception {
        Object value = properties == null ? null : properties.get("beanmapper.encryption.key");
        if (value != null) {
            // SHA-256 always yields 32 bytes, so text of any length becomes a 256-bit AES key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(hash, "AES");
        }
    }

    @Override
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The value is encoded as UTF-8 before encryption, and decrypt decodes with UTF-8 too,
            // so non-ASCII text round-trips.
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the value", e);
        }
    }

    @Override
    public String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            logger.trace("Value is not encrypted: {}", e.toString());
            return null;
        }
    }

    private SecretKeySpec key() {
        if (key == null) {
            throw new IllegalStateException("No beanmapper.encryption.key setting");
        }
        return key;
    }
}
