/*
 * Looks up configured message broker factories by name in an injected map and hands out their
 * broker instances. A null name selects the entry under "defaultMessageBrokerFactory". Errors from
 * a factory are rethrown as a new MessageBrokerException with code 100003 that keeps the original
 * as its cause.
 */
package com.galtezo.efs.messagebroker;

import com.galtezo.efs.messagebroker.exception.MessageBrokerException;
import com.galtezo.efs.messagebroker.interfaces.MessageBrokerFactory;
import com.galtezo.efs.messagebroker.interfaces.MessageBrokerFactoryHandller;
import com.galtezo.msgbroker.interfaces.IMBInstance;
import com.galtezo.util.logging.DebugLog;

import java.util.Map;

public class MessageBrokerFactoryHandllerImpl implements MessageBrokerFactoryHandller
{
	/**
	 * Keys are factory names; the default factory must be stored under the key
	 * "defaultMessageBrokerFactory".
	 */
	private Map<String, MessageBrokerFactory> map;
	
	public MessageBrokerFactoryHandllerImpl()
	{
		
	}

	public MessageBrokerFactory getMessageBrokerFactory(String messageBrokerFactoryName) {
		return map.get(messageBrokerFactoryName);
	}
	
	
	public MessageBrokerFactory getDefaultMessageBrokerFactory(){
		return map.get("defaultMessageBrokerFactory");
	}

	/**
	 * Only the first non-null map is kept; later calls are ignored once a map is set.
	 */
	public void setMap(Map<String, MessageBrokerFactory> map) {
		if (null == this.map)
			this.map = map;
	}
	
	
	public IMBInstance getMBInstance(String messageBrokerFactoryName) throws MessageBrokerException{
		MessageBrokerFactory messageBrokerFactory  = null;
		if (null == messageBrokerFactoryName)
			messageBrokerFactory = getDefaultMessageBrokerFactory();
		else 
			messageBrokerFactory = getMessageBrokerFactory(messageBrokerFactoryName);
		IMBInstance mbInstance = null;
		try{
			mbInstance = messageBrokerFactory.getIMBInstance();
		}catch(MessageBrokerException messageBrokerException){
			 DebugLog.
		        log("The MBInstanceFactory returned a null instance, or failed due to an unsupported db type");
			 // Wraps the original exception as its cause, so the underlying failure stays visible
			 // to the caller.
			 throw new MessageBrokerException(
			        "MessageBrokerFactoryHandller.getMBInstance",100003,"MessageBrokerFactory returned a null instance, or failed due to an unsupported db type",messageBrokerException);
			
		}
	    return mbInstance;
	}
}
