/*
 * A named ArrayList type for limit type property lists; it adds no behaviour.
 */
package com.galtezo.csil.beans.entitlements;

import java.util.ArrayList;

/**
 * A list of limit type property lists.
 */
public class LimitTypePropertyLists extends ArrayList<LimitTypePropertyList> {

    private static final long serialVersionUID = 1L;
}
