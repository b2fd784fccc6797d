/*
 * Checks that the handler bean returns the dbDetailMessageBrokerFactory bean as its default
 * factory. It also checks that the handler returns that factory's broker instance both for a null
 * name and for "defaultMessageBrokerFactory". A second test builds a factory by hand with only an
 * unsupported database type set, and expects its Spring afterPropertiesSet callback to fail.
 */
package com.galtezo.efs.messagebroker;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galtezo.efs.messagebroker.exception.MessageBrokerException;
import com.sap.banking.initializers.TestServer;

import org.junit.jupiter.api.Test;

class MessageBrokerFactoryHandllerTest {

    @Test
    void returnsTheConfiguredFactoryAndItsInstance() throws Exception {
        MessageBrokerFactoryHandllerImpl handler = TestServer.bean(MessageBrokerFactoryHandllerImpl.class);
        DbDetailMessageBrokerFactory factory = TestServer.bean("dbDetailMessageBrokerFactory",
                DbDetailMessageBrokerFactory.class);
        assertSame(factory, handler.getDefaultMessageBrokerFactory());
        assertNotNull(factory.getIMBInstance());
        // A null name falls back to the default factory's instance, the same object as the named
        // lookup below.
        assertSame(factory.getIMBInstance(), handler.getMBInstance(null));
        assertSame(factory.getIMBInstance(), handler.getMBInstance("defaultMessageBrokerFactory"));
    }

    @Test
    void aFactoryWithNoSourceAndAnUnsupportedTypeFails() {
        // Made with new rather than taken from TestServer, so no data source is injected before
        // initialization.
        DbDetailMessageBrokerFactory factory = new DbDetailMessageBrokerFactory();
        factory.setDbType("POSTGRESQL");
        // The method reference makes the init callback itself the call that must throw
        // MessageBrokerException.
        assertThrows(MessageBrokerException.class, factory::afterPropertiesSet);
    }
}
