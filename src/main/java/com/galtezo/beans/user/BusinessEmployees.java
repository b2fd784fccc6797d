/*
 * Typed ArrayList of BusinessEmployee with no members of its own.
 */
package com.galtezo.beans.user;

import java.util.ArrayList;

/**
 * A list of business employees.
 */
public class BusinessEmployees extends ArrayList<BusinessEmployee> {

    private static final long serialVersionUID = 1L;
}
