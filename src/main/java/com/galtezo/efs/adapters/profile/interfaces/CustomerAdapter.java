/*
 * Declares customer lookups in two ID spaces: directory IDs for users and profile IDs for secure
 * users and push tokens. List lookups take either explicit row-limit arguments or an untyped extra
 * map. Every failure is reported as ProfileException.
 */
package com.galtezo.efs.adapters.profile.interfaces;

import com.galtezo.beans.SecureUser;
import com.galtezo.beans.user.BusinessEmployee;
import com.galtezo.beans.user.BusinessEmployees;
import com.galtezo.beans.user.User;
import com.galtezo.beans.user.Users;
import com.galtezo.efs.adapters.profile.exception.ProfileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Profile adapter for customers: users, business employees, app registrations and push tokens.
 */
public interface CustomerAdapter {

    /**
     * Keyed by directory ID, unlike the profile-ID methods below.
     */
    User getUserById(int directoryId) throws ProfileException;

    SecureUser getSecureUserByProfileID(int profileId, HashMap extra) throws ProfileException;

    /**
     * The user bean serves as the search criteria. setMaxRows decides whether maxRowCount applies.
     */
    Users getUserList(User user, boolean setMaxRows, int maxRowCount) throws ProfileException;

    /**
     * employeeIds is a raw ArrayList, so the type of its elements is not checked at compile time.
     */
    Users getUsersByIds(SecureUser sUser, ArrayList employeeIds) throws ProfileException;

    Users getSecondaryUsers(SecureUser sUser, User primaryUser, HashMap extra) throws ProfileException;

    /**
     * The acting user, the criteria bean, the row-limit pair and the extra map are all passed
     * together.
     */
    BusinessEmployees getBusinessEmployees(SecureUser sUser, BusinessEmployee employee, boolean setMaxRows,
            int maxRowCount, HashMap extra) throws ProfileException;

    BusinessEmployees getBusinessEmployeesByIds(ArrayList employeeIds) throws ProfileException;

    /**
     * Keyed by directory ID and also given the acting user.
     */
    boolean isAppRegistrationExists(SecureUser sUser, int directoryId, HashMap extra) throws ProfileException;

    List<String> getPushTokens(int profileId, HashMap extra) throws ProfileException;
}
