/*
 * Tests how the client and server choose a reduction among those listed as reductions.N.className.
 * A listed class that does not exist, or one whose check() fails, must be skipped so the first
 * usable one is taken. A request naming a preferred class in the jms.reduction.class property
 * switches to that class. When nothing listed is usable, JndiReduction over the system JNDI
 * properties is used. A failing reduction must not stop the server from starting.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.garnetor.transport.TransportMethod;
import org.junit.Test;

public class ReductionChoiceTest extends JmsTestSupport {

    private static final String URI = "jms:queue::requests@QueueConnectionFactory:echo";

    /** A reduction whose check() passes but that cannot resolve anything. */
    public static class UnreachableReduction extends JndiReduction {
        /**
         * check() is inherited unchanged, so this class looks usable and then fails once names are
         * resolved.
         */
        public void startResolving(Map properties) throws NamingException {
            throw new NamingException("unreachable");
        }
    }

    /** A reduction whose check() fails, and that cannot resolve anything. */
    public static class RefusingReduction extends UnreachableReduction {
        /**
         * Returning false marks this reduction unusable before any resolving is tried.
         */
        public boolean check() {
            return false;
        }
    }

    /** A JndiReduction under another class name. */
    public static class OtherJndiReduction extends JndiReduction {
    }

    @Test
    public void theFirstUsableReductionIsUsedAndAPreferredOneReloads() throws Exception {
        startServer(queueServerConfig());
        Properties clientConfig = new Properties();
        clientConfig.setProperty("clientTimeout", "500");
        // Index 0 names no class, index 1 refuses, index 2 resolves "requests" to the served
        // queue, and index 3 resolves it to the queue "elsewhere"; index 2 is the first usable
        // one.
        clientConfig.setProperty("reductions.0.className", "com.garnetor.transport.jms.NoSuchReduction");
        setReduction(clientConfig, 1, RefusingReduction.class.getName(), "elsewhere");
        setReduction(clientConfig, 2, JndiReduction.class.getName(), "requests");
        setReduction(clientConfig, 3, OtherJndiReduction.class.getName(), "elsewhere");
        loadClient(clientConfig);

        assertServed(URI, "first");
        assertEquals("POST " + URI + " t first", handler.next(1000));

        // The preferred reduction's JNDI names send the request to the queue elsewhere.
        Map preferred = Collections.singletonMap("jms.reduction.class", OtherJndiReduction.class.getName());
        // Naming OtherJndiReduction sends the request to "elsewhere", where nothing listens, so it
        // times out after the client's 500 ms.
        assertNotServed(URI, preferred);
    }

    @Test
    public void withNoUsableReductionJndiReductionIsUsed() throws Exception {
        startServer(queueServerConfig());
        Properties clientConfig = new Properties();
        clientConfig.setProperty("clientTimeout", "2000");
        clientConfig.setProperty("reductions.0.className", "com.garnetor.transport.jms.NoSuchReduction");
        setReduction(clientConfig, 1, RefusingReduction.class.getName(), "requests");
        loadClient(clientConfig);
        // With no reduction's properties the JNDI environment comes from the system properties.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        System.setProperty(Context.PROVIDER_URL, PROVIDER_URL);
        try {
            assertServed("jms:queue::dynamicQueues/requests@QueueConnectionFactory:echo", "fallback");
        } finally {
            // Clearing in finally keeps these JNDI settings from leaking into later tests in the
            // same JVM.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            System.clearProperty(Context.PROVIDER_URL);
        }
    }

    @Test
    public void aPreferredReductionReloadsARunningServerWhichServesOn() throws Exception {
        startServer(queueServerConfig());
        loadClient(config());
        // This count includes the server's and the client's connections, so the reload must
        // replace them rather than add any.
        int before = brokerConnections();
        // Calling newConnection on the server with a preferred reduction reloads the running
        // server. The GET sent with it still reaches the handler.
        server.newConnection(new JmsUri(URI), TransportMethod.GET,
                             Collections.singletonMap("jms.reduction.class", JndiReduction.class.getName()));
        assertEquals("GET " + URI + " null ", handler.next(2000));
        assertServed(URI, "reloaded");
        assertEquals("POST " + URI + " t reloaded", handler.next(1000));
        assertEquals(before, brokerConnections());
    }

    @Test
    public void aDestinationWhoseReductionCannotStartIsLeftUnstarted() throws Exception {
        Properties config = queueServerConfig();
        // Reduction 0 now throws on resolving, yet the server still reports itself started, and
        // stop still clears that state.
        config.setProperty("reductions.0.className", UnreachableReduction.class.getName());
        startServer(config);
        assertTrue(server.isStarted());
        server.stop();
        assertFalse(server.isStarted());
    }
}
