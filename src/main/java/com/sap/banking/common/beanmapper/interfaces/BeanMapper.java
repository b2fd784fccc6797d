/*
 * Contract only: BeanMapperImpl supplies the AES form, where null maps to null.
 */
package com.sap.banking.common.beanmapper.interfaces;

/**
 * Encrypts and decrypts the values that travel between the endpoints and the services.
 */
public interface BeanMapper {

    String encrypt(String value);

    String decrypt(String value);
}
