package com.sap.banking.common.inputform.mapper;

import com.sap.banking.beans.directorydata.DirectoryData;
import com.sap.banking.common.beanmapper.interfaces.BeanMapper;
import com.sap.banking.common.endpoint.mapper.BaseMapper;
import com.sap.banking.common.endpoint.v1_0.beans.SecureUser;
import com.sap.banking.common.inputform.beans.FormDetail;
import com.sap.banking.common.inputform.beans.InputForm;
import com.sap.banking.common.inputformconfig.bo.interfaces.InputFormConfigMapBean;
import com.sap.banking.commonconfig.bo.interfaces.CommonErrorResourceConfig;
import com.sap.banking.commonutilconfig.bo.interfaces.CommonResourceConfig;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 * Purpose			: Implementation of layer that is a mapper to process form data
 * Description		: Implementation of layer that is a mapper to process form data
 * </pre>
 */

public class FormDataMapper extends BaseMapper {

	/**
	 * Marks values that were decrypted on save. On read, only values carrying this prefix are
	 * encrypted again, after the prefix is stripped.
	 */
	private static final String DECRYPT_VALUE_PREFIX = "TO_ENCRYPT-";
	
	/**
	 * Config layer providing the bean mapper used for encryption and decryption
	 */
	@Autowired
	private InputFormConfigMapBean inputFormConfigMapBean;
	
	@Autowired
	protected CommonResourceConfig commonResourceConfig;
	
	@Autowired
	protected CommonErrorResourceConfig commonErrorResourceConfig;
	
	public BeanMapper getBeanMapper() {
		return this.inputFormConfigMapBean.getBeanMapper();
	}

	public CommonErrorResourceConfig getCommonErrorResourceConfig() {
		return commonErrorResourceConfig;
	}

	public CommonResourceConfig getCommonResourceConfig() {
		return commonResourceConfig;
	}

	/**
	 * Process the encrypted values received by input services before persistence
	 * @param secureUser    takes <code>SecureUser</code> that identifies who is logged on in the system
	 * @param inputForm     takes the <code>InputForm</code> whose data is to be processed
	 * @return form with the processed data
	 */
	public InputForm processSaveFormData(SecureUser secureUser, InputForm inputForm) {
		FormDetail formData = new FormDetail();
		Map<String, Object> dataMap = inputForm.getData();
		// Removes null values from the caller's own map, so the caller's form loses them too.
		// Collectors.toMap below would throw on a null value.
		dataMap.values().removeIf(Objects::isNull);
		// Shallow copy: top-level entries are replaced only in the copy, but nested maps are
		// shared and updated in place.
		Map<String, Object> inputDataMap = dataMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		processEncryptedProperties(inputDataMap);
		formData.setData(inputDataMap);
		return formData;
	}

	/**
	 * Decrypts all the nested string properties using getBeanMapper().decrypt() and
	 * marks the decrypted values with the prefix so they are encrypted again on output
	 * @param dataMap is InputForm <code>dataMap</code>, updated in place
	 */
	private void processEncryptedProperties(Map<String, Object> dataMap) {
		// A null or empty map is left unchanged.
		if(null != dataMap && !dataMap.isEmpty()) {
			for(Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
				Object value = dataEntry.getValue();
				if(value instanceof String) {
					String valueStr = (String) value;
					// Every string is passed to decrypt. A blank result leaves the original value
					// in place.
					String decryptedValue = this.getBeanMapper().decrypt(valueStr);
					if(StringUtils.isNotBlank(decryptedValue)) {
						decryptedValue = DECRYPT_VALUE_PREFIX + decryptedValue;
						// Only an existing key is overwritten, so iterating the entry set goes on
						// undisturbed.
						dataMap.put(dataEntry.getKey(), decryptedValue);
					}
				} else if(value instanceof Map) {
					processEncryptedProperties((Map<String, Object>)value);
				} 
			}
		}
	}
		
	/**
	 * Process the values stored on the persistence layer before returning them
	 * @param secureUser takes <code>SecureUser</code> that identifies who is logged on in the system
	 * @param directoryDataToReturn is the persistence object fetched from repository
	 * @param formToReturn is the FormDetail object to return back
	 * @return InputForm instance 
	 */
	public InputForm processOutputFormData(SecureUser secureUser, DirectoryData directoryDataToReturn, FormDetail formToReturn) {
		FormDetail formData = new FormDetail();
		Map<String, Object> dataMap = formToReturn.getData();
		// Top-level copy only. Nested maps are shared with formToReturn and are encrypted in
		// place.
		Map<String, Object> outputDataMap = dataMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		processDecryptedValues(outputDataMap);
		formData.setData(outputDataMap);
		return formData;
	}

	/**
	 * Encrypts all the nested prefixed properties using getBeanMapper().encrypt()
	 * @param dataMap is the stored <code>dataMap</code>, updated in place
	 */
	private void processDecryptedValues(Map<String, Object> dataMap) {
		if(null != dataMap && !dataMap.isEmpty()) {
			for(Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
				Object value = dataEntry.getValue();
				if(value instanceof String) {
					String valueStr = (String) value;
					// Values without the prefix are left unchanged.
					boolean toEncrypt = valueStr.startsWith(DECRYPT_VALUE_PREFIX);
					if(toEncrypt) {
						// For example, "TO_ENCRYPT-abc" hands "abc" to encrypt.
						String valueToEncrypt = StringUtils.substringAfter(valueStr, DECRYPT_VALUE_PREFIX);
						String encryptedValue = this.getBeanMapper().encrypt(valueToEncrypt);
						dataMap.put(dataEntry.getKey(), encryptedValue);
					}
				} else if(value instanceof Map) {
					processDecryptedValues((Map<String, Object>)value);
				}
			}
		}
	} 

}
