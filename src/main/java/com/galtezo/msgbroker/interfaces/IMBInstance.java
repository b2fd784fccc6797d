package com.galtezo.msgbroker.interfaces;

/**
 * A message broker instance, bound to the database it works on.
 */
public interface IMBInstance {
}
