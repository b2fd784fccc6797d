/*
 * Adds no fields, so it behaves exactly as an InputForm.
 */
package com.sap.banking.common.inputform.beans;

/**
 * An input form as the form service builds and returns it.
 */
public class FormDetail extends InputForm {

    private static final long serialVersionUID = 1L;
}
