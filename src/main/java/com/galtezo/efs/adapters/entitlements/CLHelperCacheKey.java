/*
 * Cache key whose equality combines a null-aware object type, the period, the running-total type,
 * the approval flag and a currency rule, with a hash built only from the non-currency fields.
 */
package com.galtezo.efs.adapters.entitlements;

/**
 * This class overrides the equals and hashcode methods so that the key to store
 * values in a HashMap can be easily constructed.
 */
class CLHelperCacheKey {
	String _objType;
	int _period;
	char _runningTotalType;
	boolean _allowApproval;
	String _currencyCode;
	boolean _crossCurrency;

	CLHelperCacheKey( String objType, int period, char rTT, boolean allowApp, String currencyCode, boolean crossCurrency ) {
		_objType = objType;
		_period = period;
		_runningTotalType = rTT;
		_allowApproval = allowApp;
		_currencyCode = currencyCode;
		_crossCurrency = crossCurrency;
	}

	@Override
	public boolean equals(Object obj) {
		CLHelperCacheKey key = (CLHelperCacheKey)obj;

		if ( _objType == null && key._objType != null ||
			 _objType != null && key._objType == null )
			return false;

		if ( _objType != null && key._objType != null &&
			 !_objType.equals(key._objType) )
			return false;

		if (_period != key._period)
			return false;

		if (_runningTotalType != key._runningTotalType)
			return false;

		// If neither key is cross-currency the codes must match; otherwise both must be
		// cross-currency and the codes are ignored, so (USD, cross) equals (EUR, cross) but not
		// (USD, non-cross).
		if (!_crossCurrency && !key._crossCurrency) {
			if(!_currencyCode.equals(key._currencyCode)) {
				return false;
			}
		} else {
			if (!_crossCurrency || !key._crossCurrency) {
				return false;
			}
		}
					
		if (_allowApproval != key._allowApproval)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Currency fields stay out of the hash because equal cross-currency keys may differ in
		// code; e.g. null type, period 3, type 'D' (68) and approval true give 3+68+3975=4046.
		if(_objType==null)
		{
			return(_period + _runningTotalType + (_allowApproval ? 3975 : 8123));
		}
		else
		{
			return(_objType.hashCode() + _period + _runningTotalType + (_allowApproval ? 3975 : 8123));
		}
	}
}
