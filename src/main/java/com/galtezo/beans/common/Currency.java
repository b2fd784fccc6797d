/*
 * Pairs a BigDecimal amount with a currency code, both set once in the constructor.
 */
package com.galtezo.beans.common;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An amount of money in a currency.
 */
public class Currency implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final with no setters, so an instance never changes after construction; the constructor
     * stores a null amount or code as given.
     */
    private final BigDecimal amountValue;
    private final String currencyCode;

    public Currency(BigDecimal amountValue, String currencyCode) {
        this.amountValue = amountValue;
        this.currencyCode = currencyCode;
    }

    public BigDecimal getAmountValue() {
        return amountValue;
    }

    /**
     * The ISO currency code, e.g. "USD".
     */
    public String getCurrencyCode() {
        return currencyCode;
    }
}
