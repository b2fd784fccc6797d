/*
 * A typed ArrayList of Account with no added behavior.
 */
package com.galtezo.beans.accounts;

import java.util.ArrayList;

/**
 * A list of accounts.
 */
public class Accounts extends ArrayList<Account> {

    private static final long serialVersionUID = 1L;
}
