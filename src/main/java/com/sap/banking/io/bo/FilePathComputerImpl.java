package com.sap.banking.io.bo;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.affiliatebank.AffiliateBank;
import com.galtezo.efs.adapters.profile.interfaces.AffiliateBankAdapter;
import com.sap.banking.io.bo.interfaces.FilePathComputer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 *Computes the path of module xml file.
 * @category Backend_Impl
 */
public class FilePathComputerImpl implements FilePathComputer
{
   
    /**
     * Getting the logger instance.
     */
    protected Logger logger =  LoggerFactory.getLogger(FilePathComputerImpl.class);
    
    /**
     * Initializing the affiliateBankAdapter.
     */
    @Autowired
    @Qualifier("affiliateBankAdapterRef")
    private AffiliateBankAdapter affiliateBankAdapter;
    
    /**
     * Computes the custom file path.
     * @param userObject
     * @param fileName
     * @param info
     * @return the path of module xml file.
     */
    
    public String getModulePath(SecureUser userObject, String fileName, Map<String, Object> info)
    {
        // getBankName returns null when the user has no affiliate ID or the lookup fails, so the
        // path then starts with "null/".
        String pathStr = getBankName(userObject) + "/";
        // The user type segment is left out for users who are neither consumer nor corporate.
        String userType = getUserType(userObject);
        if (null != userType) {
            pathStr += userType + "/";
        }
        pathStr = appendPath(pathStr, fileName);
        return pathStr;
    }
    
    /**
     * Computes the module file path.
     * @param userObject
     * @param moduleName
     * @param fileName
     * @param info
     * @return the path of module xml file.
     */
    public String getModulePath(SecureUser userObject, String moduleName, String fileName, Map<String, Object> info)
    {
        String pathStr = getBankName(userObject) + "/";
        String userType = getUserType(userObject);
        if (null != userType) {
            pathStr += userType + "/";
        }
        pathStr += moduleName + "/";
        pathStr = appendPath(pathStr, fileName);
        return pathStr;
    }

    /**
     * Computes the module file path from a list of path segments.
     * @param userObject
     * @param moduleName
     * @param pathSegments
     * @param info
     * @return the path built from the path segments.
     */
    public String getModulePath(SecureUser userObject, String moduleName, List<String> pathSegments,
            Map<String, Object> info)
    {
        String pathStr = getBankName(userObject) + "/";
        String userType = getUserType(userObject);
        if (null != userType) {
            pathStr += userType + "/";
        }
        pathStr += moduleName + "/";
        // Each segment is joined with one "/", e.g. "bank/retail/mod/" + "a" + "b.xml" gives
        // "bank/retail/mod/a/b.xml". An empty list returns the path ending in "/".
        for (String pathSegment : pathSegments) {
            pathStr = appendPath(pathStr, pathSegment);
        }
        return pathStr;
    }
    
   /**
    * Computes the file path.
    * @param fileName
    * @param info
    * @return the path of module xml file.
    */
    public String getSystemPath(String fileName, Map<String, Object> info)
    {
        // System paths leave out the bank and user type, e.g. "config.xml" gives
        // "system/config.xml".
        String pathStr = "system/";
        pathStr = appendPath(pathStr, fileName);
        return pathStr;
    }
    
    
    /**
     * Computes the module file path
     * @param moduleName
     * @param fileName
     * @param info
     * @return the path of module xml file.
     */
    public String getSystemPath(String moduleName, String fileName, Map<String, Object> info)
    {
        String pathStr = "system/";
        pathStr += moduleName + "/";
        pathStr = appendPath(pathStr, fileName);
        return pathStr;
    }

    /**
     * Computes the system file path from a list of path segments.
     * @param moduleName
     * @param pathSegments
     * @param info
     * @return the path built from the path segments.
     */
    public String getSystemPath(String moduleName, List<String> pathSegments, Map<String, Object> info)
    {
        String pathStr = "system/";
        pathStr += moduleName + "/";
        for (String pathSegment : pathSegments) {
            pathStr = appendPath(pathStr, pathSegment);
        }
        return pathStr;
    }
    
    /**
     * Obtains the bank name.
     * @param userObject
     * @return the bank name.
     */
    private String getBankName(SecureUser userObject)
    {
        String affiliateBankId = userObject.getAffiliateID();
        String bankName = null;
        
        if(affiliateBankId != null){
            // parseInt is outside the try, so a non-numeric affiliate ID throws
            // NumberFormatException to the caller.
            int bankId = Integer.parseInt(affiliateBankId);
            try{
                AffiliateBank affiliateBankbean = affiliateBankAdapter.getAffiliateBankByID(userObject, bankId, null);
                bankName = affiliateBankbean.getAffiliateBankName();
            }catch(Exception e) {
                logger.error( "Error while getting affiliate bank.", e);
            }
        }
        return bankName;
    }
    
    /**
     * Obtains the user type.
     * @param userObject
     * @return the user type.
     */
    private String getUserType(SecureUser userObject)
    {
        String userType = null;
        if (userObject.isConsumerUser()) {
            userType = "retail";
        }
        // Checked after the consumer flag, so a user flagged as both gets "business".
        if(userObject.isCorporateUser()) {
            userType = "business";
        }
        return userType;
    }
    
    /**
     * Appends the file path.
     * @param prefix
     * @param fileName
     * @return the file path.
     */
    private String appendPath(String prefix, String fileName){
        String pathStr = prefix;
        // Joins with exactly one separator: "a/" + "/b" and "a" + "b" both give "a/b". A null
        // fileName throws NullPointerException.
        if (pathStr.endsWith("/") && fileName.startsWith("/")) {
            pathStr = pathStr.substring(0, pathStr.length() - 1);
            pathStr += fileName;
        }
        else if (!pathStr.endsWith("/") && !fileName.startsWith("/")) {

            // neither side has a separator, so add one
            if (!(pathStr.endsWith("/")) && !(fileName.startsWith("/"))) {
                pathStr += "/" + fileName;
            }
        }
        else {
            // Exactly one side has the separator, so plain concatenation leaves one.
            pathStr += fileName;
        }
        return pathStr;
    }

}
