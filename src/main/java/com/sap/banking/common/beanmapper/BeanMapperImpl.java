package com.sap.banking.common.beanmapper;

import com.sap.banking.common.beanmapper.interfaces.BeanMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean mapper that encrypts values with AES-GCM under the key of the setting
 * beanmapper.encryption.key (hashed to 256 bits) and gives them as Base64 text of a random IV
 * followed by the ciphertext, so the same value gives a new text each time. decrypt gives null for
 * a value that is not such a text, or was altered, so plain values pass unchanged.
 */
public class BeanMapperImpl implements BeanMapper {

    private static final Logger logger = LoggerFactory.getLogger(BeanMapperImpl.class);

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecretKeySpec key;

    /**
     * Takes the key from the setting beanmapper.encryption.key.
     */
    public void updateConfiguration(Map<String, ?> properties) throws Exception {
        Object value = properties == null ? null : properties.get("beanmapper.encryption.key");
        if (value != null) {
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
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] text = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, text, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(text);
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
            byte[] text = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, text, 0, IV_LENGTH));
            return new String(cipher.doFinal(text, IV_LENGTH, text.length - IV_LENGTH), StandardCharsets.UTF_8);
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
