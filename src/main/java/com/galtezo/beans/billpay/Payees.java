/*
 * A typed ArrayList of Payee with no added behavior.
 */
package com.galtezo.beans.billpay;

import java.util.ArrayList;

/**
 * List of payees.
 */
public class Payees extends ArrayList<Payee> {

    private static final long serialVersionUID = 1L;
}
