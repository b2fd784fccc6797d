/*
 * Passes single sign-on requests to the injected SSOService and turns its CSILException into
 * SSOException, so callers handle one exception type.
 */
package com.sap.banking.sso.bo;

import com.galtezo.beans.SecureUser;
import com.galtezo.csil.CSILException;
import com.galtezo.services.sso.interfaces.SSOService;
import com.sap.banking.common.bo.BaseImpl;
import com.sap.banking.sso.annotations.SSOComponent;
import com.sap.banking.sso.bo.interfaces.SSO;
import com.sap.banking.sso.exception.SSOException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@SSOComponent
public class SSOImpl extends BaseImpl implements SSO {

    @Autowired
    SSOService ssoService;

    public String getMBSSOURL(SecureUser sUser, String sessionID, String userLang, String securePath, String moduleName, Map<String, Object> extra) throws SSOException {
        try {
            return ssoService.getMBSSOURL(sUser, sessionID, userLang, securePath, moduleName);
        }
        catch (CSILException e) {
            throw new SSOException(e);
        }
    }

    /**
     * The cookie name comes straight from the service, with the same exception translation as
     * getMBSSOURL.
     */
    public String getSessionIdCookieName() throws SSOException {
        try {
            return ssoService.getSessionIdCookieName();
        }
        catch (CSILException e) {
            throw new SSOException(e);
        }
    }
}
