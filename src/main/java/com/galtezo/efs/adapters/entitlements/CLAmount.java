package com.galtezo.efs.adapters.entitlements;

import java.math.BigDecimal;

/**
 * This simple utility class is used to hold an amount and currency code. BigDecimal values and Strings are provided.
 *
 */
class CLAmount
{
	/**
	 * The fields are package-visible and mutable, and the getters hand back the same references
	 * the constructor received.
	 */
	String _currencyCode;
	BigDecimal _amount;

	/**
	 * Create an instance for the passed in amount and currency code. No conversion is done on the amount.
	 *
	 * @param amount The amount value.
	 * @param currencyCode The currency code.
	 */
	CLAmount(BigDecimal amount, String currencyCode)
	{
		// Either argument may be null, and no scale or rounding is applied to the amount.
		_amount = amount;
		_currencyCode = currencyCode;
	}

	/**
	 * Return the amount.
	 *
	 * @return The amount.
	 */
	public BigDecimal getAmount()
	{
		return _amount;
	}

	/**
	 * Return the currency code.
	 *
	 * @return The currency code.
	 */
	public String getCurrencyCode()
	{
		return _currencyCode;
	}
}
