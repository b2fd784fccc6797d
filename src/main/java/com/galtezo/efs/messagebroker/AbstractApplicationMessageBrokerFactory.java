/*
 * Base for factories that hold one IMBInstance in a shared protected field, which subclasses fill
 * and return through getIMBInstance.
 */
package com.galtezo.efs.messagebroker;

import com.galtezo.efs.messagebroker.exception.MessageBrokerException;
import com.galtezo.efs.messagebroker.interfaces.MessageBrokerFactory;
import com.galtezo.msgbroker.interfaces.IMBInstance;

/**
 * Base class for message broker factories that supply an IMBInstance.
 *
 */

public abstract class AbstractApplicationMessageBrokerFactory implements MessageBrokerFactory
{

	/**
	 * Stays null until a subclass builds the instance; subclasses test it for null to build only
	 * once.
	 */
	protected IMBInstance mbInstance = null;

	public AbstractApplicationMessageBrokerFactory()
	{
	
	}

	public abstract IMBInstance getIMBInstance() throws MessageBrokerException;
	
}
