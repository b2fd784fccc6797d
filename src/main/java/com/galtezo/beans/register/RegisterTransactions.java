/*
 * Typed ArrayList of RegisterTransaction with no members of its own.
 */
package com.galtezo.beans.register;

import java.util.ArrayList;

/**
 * A list of register transactions.
 */
public class RegisterTransactions extends ArrayList<RegisterTransaction> {

    private static final long serialVersionUID = 1L;
}
