/*
 * A typed ArrayList of BankEmployee with no added behavior.
 */
package com.galtezo.beans.bankemployee;

import java.util.ArrayList;

/**
 * A list of bank employees.
 */
public class BankEmployees extends ArrayList<BankEmployee> {

    private static final long serialVersionUID = 1L;
}
