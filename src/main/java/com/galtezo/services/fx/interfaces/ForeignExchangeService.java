package com.galtezo.services.fx.interfaces;

/**
 * Foreign exchange service, handed to the entitlement adapter for limit conversions.
 */
public interface ForeignExchangeService {
}
