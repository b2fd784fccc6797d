/*
 * A typed ArrayList of ServicesPackage with no added behavior.
 */
package com.galtezo.beans.business;

import java.util.ArrayList;

/**
 * A list of services packages.
 */
public class ServicesPackages extends ArrayList<ServicesPackage> {

    private static final long serialVersionUID = 1L;
}
