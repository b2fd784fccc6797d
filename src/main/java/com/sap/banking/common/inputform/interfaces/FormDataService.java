/*
 * Declares saving and reading input forms for the endpoint user; both return an InputForm and
 * report failures as InputFormException with its codes.
 */
package com.sap.banking.common.inputform.interfaces;

import com.sap.banking.common.endpoint.v1_0.beans.SecureUser;
import com.sap.banking.common.inputform.beans.InputForm;
import com.sap.banking.common.inputform.exception.InputFormException;

import java.util.Map;

/**
 * Service saving the data of input forms and reading it back.
 */
public interface FormDataService {

    InputForm saveForm(SecureUser secureUser, InputForm inputForm, Map<String, Object> extra)
            throws InputFormException;

    InputForm getForm(SecureUser secureUser, InputForm inputForm, Map<String, Object> extra)
            throws InputFormException;
}
