/*
 * A typed ArrayList returned by getAccountGroups, with no behavior of its own.
 */
package com.galtezo.beans.accountgroups;

import java.util.ArrayList;

/**
 * A list of business account groups.
 */
public class BusinessAccountGroups extends ArrayList<BusinessAccountGroup> {

    private static final long serialVersionUID = 1L;
}
