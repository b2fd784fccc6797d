package com.galtezo.services.sso;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.sso.ModuleInfo;
import com.galtezo.csil.CSILException;
import com.galtezo.csil.FIException;
import com.galtezo.services.sso.annotations.SSOService;
import com.galtezo.util.ResourceUtil;
import com.galtezo.util.Strings;
import com.galtezo.util.XMLTag;
import com.galtezo.util.XMLUtil;
import com.galtezo.util.logging.DebugLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.PostConstruct;

/**
 * Spring-managed service. Each construction stores itself in a static field, so getInstance
 * returns the most recently constructed instance.
 */
@SSOService
public class SSOServiceImpl implements com.galtezo.services.sso.interfaces.SSOService
{

	// /////// Fields: /////////////

	private static SSOServiceImpl thisService = null;

	// The hashmap that saves the SSO initialize setings.
	protected HashMap _initHashMap = null;

	// Global values:
	// (These will be entered into every ModuleInfo object)
	String SSOHost = null;
	String SSOPort = null;
	String showMenu = null;
	String protocol = null;
	String sessionIdCookieName = null;

	// Values per Application:
	String securePathPrefix = null;
	String applicationName = null;

	// Values per Module:
	String moduleName = null;
	String moduleURL = null;

	// ///////// Methods: ///////////

	public SSOServiceImpl() {
		_initHashMap = new HashMap();
		thisService = this;
	}

	/**
	 * Returns null until an instance has been constructed.
	 */
	public static SSOServiceImpl getInstance() {
		return thisService;
	}
	
	/**
	 * Initializes SSO Service
	 */
	@Override
	@PostConstruct
	public void initialize() throws Exception {
		InputStream istream = null;

		// Any failure in here, including a cast error or a missing GLOBALCONFIG or MODULE_LIST, is
		// rethrown as FIException code 3. If the resource is absent, nothing is loaded and no
		// error is raised.
		try {
			// Only initilize once
			if (!_initHashMap.containsKey(SERVICE_INIT_XML)) {
				// Retrieve the service initilization information from the
				// resource located in the class location.
				istream = ResourceUtil.getResourceAsStream(this, SERVICE_INIT_XML);

				// Make sure the sorce is not null
				if (istream != null) {
					// Read the stream into a string
					String xmlString = Strings.streamToString(istream, "UTF-8");

					// Represent the entire XML string as an XMLTag
					XMLTag tag = new XMLTag(true);
					tag.build(xmlString);
					xmlString = null;

					// Convert the XML to a HashMap
					HashMap ssoSettings = XMLUtil.tagToHashMap(tag);

					// Read the GLOBALCONFIG tag:
					// The items under the GLOBALCONFIG tag are connected to all
					// mbanking applications globally, and each moduleName
					HashMap globalConfigSettings = (HashMap) ssoSettings.get(GLOBAL_CONFIG);
					SSOHost = (String) globalConfigSettings.get(SSO_HOST);
					SSOPort = (String) globalConfigSettings.get(SSO_PORT);
					showMenu = (String) globalConfigSettings.get(SHOW_MENU);
					protocol = (String) globalConfigSettings.get(PROTOCOL);
					// The cookie name is read only from GLOBALCONFIG; APPLICATIONCONFIG cannot
					// override it.
					sessionIdCookieName = (String) globalConfigSettings.get(SESSIONID_COOKIENAME);

					// Read the list of applications
					XMLTag applicationListTag = tag.getContainedTag(APPLICATION_LIST);
					// With no APPLICATION entries, no modules are registered and every lookup
					// returns null.
					ArrayList applicationList = (ArrayList) XMLUtil.tagToHashMap(applicationListTag).get(APPLICATION);

					if (applicationList != null) {
						Iterator applications = applicationList.iterator();

						// Loop through the application list
						while (applications.hasNext()) {

							// Variables that need to be reset for every
							// application:
							HashMap applicationDef = (HashMap) applications.next();

							// These two fields are replaced for every application and become null
							// when the tag is absent. The four global settings are not reset, so
							// an override from an earlier application stays in effect until
							// another one replaces it.
							securePathPrefix = (String) applicationDef.get(SECUREPATH_PREFIX);
							applicationName = (String) applicationDef.get(APPLICATION_NAME);

							if (applicationDef.containsKey(APPLICATION_CONFIG)) {
								// A malformed APPLICATIONCONFIG is ignored; any overrides read
								// before the failure stay applied.
								try {
									HashMap applicationConfigSettings = (HashMap) applicationDef.get(APPLICATION_CONFIG);
									// Settings missing from this tag keep
									// their current values.
									if (applicationConfigSettings.containsKey(SSO_HOST)) {
										SSOHost = (String) applicationConfigSettings.get(SSO_HOST);
									}
									if (applicationConfigSettings.containsKey(SSO_PORT)) {
										SSOPort = (String) applicationConfigSettings.get(SSO_PORT);
									}
									if (applicationConfigSettings.containsKey(SHOW_MENU)) {
										showMenu = (String) applicationConfigSettings.get(SHOW_MENU);
									}
									if (applicationConfigSettings.containsKey(PROTOCOL)) {
										protocol = (String) applicationConfigSettings.get(PROTOCOL);
									}
								} catch (Exception e) {
								}
							}

							// Pull data for every module:
							ArrayList moduleList = (ArrayList) ((HashMap) applicationDef.get(MODULE_LIST)).get(MODULE);

							// Loop through the moduleName List
							Iterator modules = moduleList.iterator();
							while (modules.hasNext()) {
								HashMap moduleDef = (HashMap) modules.next();

								// Create a ModuleInfo object to hold this
								// mbanking module's data
								ModuleInfo aInfo = new ModuleInfo(Locale.getDefault());

								// Set the ModuleInfo object to contain the
								// global SSO settings
								aInfo.setSSOHost(SSOHost);
								// Values are copied at this point, so later overrides do not
								// affect modules already built.
								aInfo.setSSOPort(SSOPort);
								aInfo.setShowMenu(showMenu);
								aInfo.setProtocol(protocol);
								// Set the ModuleInfo object to contain the
								// application-specific settings
								aInfo.setSecurePathPrefix(securePathPrefix);
								aInfo.setApplicationName(applicationName);

								// Every module of an application shares the same module list
								// object.
								aInfo.setModules(moduleList);

								// Grab this module's values from the HashMap
								moduleName = (String) moduleDef.get(MODULE_NAME);
								moduleURL = (String) moduleDef.get(MODULE_URL);

								// Place this module's values in the ModuleInfo
								// object:
								aInfo.setModuleURL(moduleURL);
								aInfo.setModuleName(moduleName);

								// Pay close attention - - if this HashMap
								// pairing already exists,
								// there's an error in the xml, and that needs
								// reporting.
								if (_initHashMap.get(moduleName) != null) {
									// Module names form one namespace across all applications.
									// Modules registered before the duplicate stay in the map.
									DebugLog.log("Error: there is a moduleName already defined for the moduleName:" + moduleName + ".");
									throw new Exception("Error when parsing XML file " + SERVICE_INIT_XML);
								}
								_initHashMap.put(moduleName, aInfo);
							}
							// End - Pull data for every module
						}
						// End - Loop through the application list
					}
					// End - Read the actual mbankingSSO.xml file
				}
			}
		} catch (Exception ex) {
			// 3: service initialization failure
			FIException e = new FIException(3, ex);
			DebugLog.throwing("SSOService.initialize", e);
			throw e;
		} finally {
			// Close errors are swallowed so they cannot replace the exception being thrown.
			if (istream != null) {
				try {

					istream.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/*
	 * Retrieves the _initHashMap for the moduleName that matches the moduleName
	 * passed in.
	 */
	protected ModuleInfo getModuleInfo(String moduleName) {
		// Returns null for an unknown module name.
		return (ModuleInfo) _initHashMap.get(moduleName);
	}

	@Override
	public String getMBSSOURL(SecureUser sUser, String sessionID, String userLang, String securePath, String moduleName) throws CSILException {

		// Stays null when the module is unknown, the path lacks the prefix, or anything throws.
		// Errors are only printed, never passed to the caller.
		String url = null;
		try {
			ModuleInfo aInfo = getModuleInfo(moduleName);
			// Only build a URL if the securePath belongs to this module's
			// application.
			if (securePath.startsWith(aInfo.getSecurePathPrefix())) {
				String moduleURL = aInfo.getModuleURL();
				String protocol = aInfo.getProtocol();
				String SSOHost = aInfo.getSSOHost();
				// Nothing is inserted between protocol and host or between port and path. PROTOCOL
				// must therefore end with "://" and MODULEURL must start with "/".
				String SSOPort = ":" + aInfo.getSSOPort();

				// Generate the parameters of the URL string
				sessionID = "?ssoId=" + sessionID;

				userLang = "&lang=" + userLang;

				String applicationName = "&appType=" + aInfo.getApplicationName();
				String showMenu = "&showMenu=" + aInfo.getShowMenu();

				// Get the login info from the SecureUser object:
				String userId = "&userId=" + sUser.getProfileID();
				String userName = "&loginId=" + sUser.getUserName();
				String businessId = "";
				// A business user has a non-zero business ID
				if (sUser.getBusinessID() != 0) {
					// The test is on the business ID, but the value sent is the business customer
					// ID.
					businessId = "&businessId=" + sUser.getBusinessCustId();
				}

				// If this is a bank user, the user type will be "bank"
				String bankId = "";
				if (sUser.getUserType() == 1) {
					bankId = "&bankId=" + sUser.getAffiliateID();
				}

				// Only ssoId uses "?"; every later parameter begins with "&". Values are appended
				// exactly as given.
				url = protocol + SSOHost + SSOPort + moduleURL + sessionID + userId + userLang + showMenu + applicationName + userName + businessId + bankId;
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
		return url;
	}

	/**
	 * Get the name of the ID cookie used to identify each HttpSession object.
	 * Defaults to "JSESSIONID" when none is configured.
	 * 
	 * @return The HttpSessionID cookie name
	 */
	@Override
	public String getSessionIdCookieName() throws CSILException {
		// The default is also stored back into the field, so later calls return it directly.
		if (sessionIdCookieName == null || sessionIdCookieName.length() == 0) {
			sessionIdCookieName = "JSESSIONID";
		}

		return sessionIdCookieName;
	}

}
