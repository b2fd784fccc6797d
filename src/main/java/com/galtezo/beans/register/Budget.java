/*
 * Serializable bean with no fields or behaviour of its own.
 */
package com.galtezo.beans.register;

import java.io.Serializable;

/**
 * A budget forecast for one register category of a user.
 */
public class Budget implements Serializable {

    private static final long serialVersionUID = 1L;
}
