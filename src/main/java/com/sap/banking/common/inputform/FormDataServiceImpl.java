/*
 * Turns an input form into a directory record and back. On save, the mapper strips null values and
 * decrypts string values, marking each decrypted one with a prefix. The data map is then written
 * as JSON, compressed, and stored through the directory data service with the form's identifying
 * fields and the caller's profile ID. On read, a record is looked up by component fields, a fixed
 * channel and namespace and the profile ID. Its data is decompressed and parsed back to a map, and
 * the mapper re-encrypts the marked values. Failures in the service calls surface as
 * InputFormException with code -2000.
 */
package com.sap.banking.common.inputform;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.galtezo.efs.adapters.profile.exception.ProfileException;
import com.galtezo.services.directorydata.interfaces.DirectoryDataService;
import com.sap.banking.beans.directorydata.DirectoryData;
import com.sap.banking.common.compression.interfaces.CompressionHandler;
import com.sap.banking.common.endpoint.v1_0.beans.SecureUser;
import com.sap.banking.common.inputform.beans.FormDetail;
import com.sap.banking.common.inputform.beans.InputForm;
import com.sap.banking.common.inputform.exception.InputFormException;
import com.sap.banking.common.inputform.interfaces.FormDataService;
import com.sap.banking.common.inputform.mapper.FormDataMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * <pre>
 * Purpose			: Implementation layer to persist input form data
 * Description		: Implementation layer to save and get form data
 * </pre>
 */

public class FormDataServiceImpl implements FormDataService {

	/**
	 * Logger for this class
	 */
	private static Logger logger = LoggerFactory.getLogger(FormDataServiceImpl.class);

	/**
	 * Compression handler to compress/de-compress form data before persistence layer
	 */
	@Autowired
	@Qualifier("compressionHandlerRef")
	private CompressionHandler compressionHandler;

	/**
	 * Implementation layer to access persistence layer for Directory data
	 */
	@Autowired
	private DirectoryDataService directoryDataService;

	/**
	 * Mapper layer to process dynamic form data
	 */
	@Autowired
	private FormDataMapper formDataMapper;

	/**
	 * Method to save form data
	 * @param secureUser takes <code>SecureUser</code> that identifies who is logged on in the system
	 * @return <code>InputForm</code> instance as input <code>InputForm</code> data which has been saved
	 */
	@Override
	public InputForm saveForm(SecureUser secureUser, InputForm inputForm, Map<String, Object> extra) throws InputFormException {
		// Built before the try block, so a RuntimeException from JSON conversion, or an error from
		// compression or the mapper, reaches the caller unwrapped rather than as
		// InputFormException.
		DirectoryData directoryData = populateInputData(secureUser, inputForm);
		com.galtezo.beans.SecureUser prodSecureUser = formDataMapper.mapSecureUserRequestBean(secureUser);
		try {
			// The profile ID comes from the mapped user, not from the form, so the stored record
			// is tied to the logged-on profile.
			directoryData.setProfileID(prodSecureUser.getProfileID());
			directoryDataService.saveFormDetails(prodSecureUser, directoryData, extra);
		} catch (ProfileException e) {
			logger.error("Error while saving form data", e);
			// Keeps the profile error's own code alongside -2000; any other failure below carries
			// only -2000.
			throw new InputFormException (e.code, -2000, e);
		} catch (Exception e) {
			logger.error("Error while saving form data", e);
			throw new InputFormException(-2000, e);
		}
		// Returns the caller's form, not the processed copy; its data map has already lost its
		// null-valued entries because the mapper removes them in place.
		return inputForm;
	}

	/**
	 * This method populates the raw data to database level supported data types
	 * @param secureUser takes <code>SecureUser</code> that identifies who is logged on in the system
	 * @param inputForm takes the <code>InputForm</code> whose data is to be persisted
	 * @return directory data with data ready for persistence layer usage
	 */
	private DirectoryData populateInputData(SecureUser secureUser, InputForm inputForm) {
		DirectoryData directoryData = new DirectoryData();
		directoryData.setEmployeeId(inputForm.getEmployeeId());
		directoryData.setNameSpace(inputForm.getNamespace());
		directoryData.setComponentType(inputForm.getComponentType());
		directoryData.setComponentName(inputForm.getComponentName());
		directoryData.setComponentId(inputForm.getComponentId());
		directoryData.setDescription(inputForm.getDescription());
		directoryData.setChannelType(inputForm.getChannelType());
		// Example: data {acct: <cipher>, note: null} loses note, and acct becomes TO_ENCRYPT-
		// followed by the decrypted text; a value that decrypts to blank stays as it was, and
		// nested maps are handled the same way.
		InputForm formToSave = formDataMapper.processSaveFormData(secureUser, inputForm);
		String jsonString = convertToJson(formToSave.getData());
		String compressedData = compressionHandler.compress(jsonString);
		directoryData.setData(compressedData);
		return directoryData;
	}

	/**
	 * Serializes the map with a fresh ObjectMapper on each call; the registered SimpleModule adds
	 * no serializers. A JsonProcessingException becomes an unchecked RuntimeException, which the
	 * save path does not convert to InputFormException.
	 */
	protected String convertToJson(Map<String, Object> dataMap) {
		String jsonString = "";
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			SimpleModule module = new SimpleModule();
			objectMapper.registerModule(module);
			jsonString = objectMapper.writeValueAsString(dataMap);
		} catch (JsonProcessingException e) {
			logger.error("Error while converting data map to json", e);
			throw new RuntimeException("Error while converting data Map to json");
		}
		return jsonString;
	}

	@Override
	public InputForm getForm(SecureUser secureUser, InputForm inputForm, Map<String, Object> extra) throws InputFormException {
		InputForm formToReturn = null;
		DirectoryData directoryData = new DirectoryData();
		try {
			com.galtezo.beans.SecureUser prodSecureUser = formDataMapper.mapSecureUserRequestBean(secureUser);
			directoryData.setComponentId(inputForm.getComponentId());
			directoryData.setComponentType(inputForm.getComponentType());
			directoryData.setComponentName(inputForm.getComponentName());
			// Channel type and namespace are fixed here rather than taken from the request, so
			// only records stored with these values can match.
			directoryData.setChannelType("All");
			directoryData.setNameSpace("INPUT_FORM_DATA");
			directoryData.setProfileID(prodSecureUser.getProfileID());
			DirectoryData directoryDataToReturn = directoryDataService.getFormDetails(prodSecureUser, directoryData, extra);
			// Any exception from populateOutputData is a RuntimeException and falls to the generic
			// catch, giving code -2000.
			formToReturn = populateOutputData(secureUser, directoryDataToReturn);
		} catch(ProfileException pe) {
			logger.error("Error while get form data", pe);
			throw new InputFormException (pe.code, -2000, pe);
		}  catch (Exception e) {
			logger.error("Error while get form data", e);
			throw new InputFormException (-2000, e);
		}
		return formToReturn;
	}

	private InputForm populateOutputData(SecureUser secureUser, DirectoryData directoryDataToReturn) {
		FormDetail formToReturn = new FormDetail();
		try {
			formToReturn.setComponentId(directoryDataToReturn.getComponentId());
			formToReturn.setComponentName(directoryDataToReturn.getComponentName());
			formToReturn.setComponentType(directoryDataToReturn.getComponentType());
			String compressedData = directoryDataToReturn.getData();
			// With blank stored data, the result carries only the component id, name and type and
			// no data map.
			if(StringUtils.isNotBlank(compressedData)) {
				String decompressData = compressionHandler.decompress(compressedData);
				Map<String, Object> dataMap = convertJsonToMap(decompressData);
				formToReturn.setData(dataMap);
				// The mapper strips the TO_ENCRYPT- prefix and encrypts the rest, so values
				// decrypted at save time go back to the caller encrypted; strings without the
				// prefix pass through unchanged.
				InputForm outputDataForm = formDataMapper.processOutputFormData(secureUser, directoryDataToReturn, formToReturn);
				formToReturn.setData(outputDataForm.getData());
			}
		} catch(IOException e) {
			logger.error("Error while mapping json data to Map", e);
			// Both catches drop the cause from the thrown exception; only the log keeps it.
			throw new RuntimeException("Error while mapping json data to Map");
		} catch (Exception e) {
			logger.error("Error while mapping json data to Map", e);
			throw new RuntimeException("Error while mapping json data to Map");
		}
		return formToReturn;
	}

	/**
	 * Parses into a raw Map; Jackson builds nested JSON objects as maps too, which lets the
	 * mapper's recursion reach them.
	 */
	private Map<String, Object> convertJsonToMap(String decompressData) throws JsonParseException, JsonMappingException, IOException {
		// The decompressed text is the JSON that convertToJson wrote; Jackson resolves its escapes.
		String jsonData = decompressData;
		Map<String, Object> returnObject = null;
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		mapper.registerModule(module);
		returnObject = mapper.readValue(jsonData, Map.class);
		return returnObject;
	}
}
