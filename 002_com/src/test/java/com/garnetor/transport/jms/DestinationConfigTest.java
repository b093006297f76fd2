/*
 * Tests which destinations JMSServer listens on: the legacy top-level destination properties
 * beside the destinations list, a start URI that limits it to one destination, the baseContext
 * JNDI prefix, and how stop and destroy end delivery. Each test loads a server and a client
 * against the in-JVM broker from JmsTestSupport and checks requests through the echoing handler.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnetor.transport.jms.server.JMSServer;

import java.util.Properties;

import org.garnetor.config.PropertiesConfigurable;
import org.junit.Test;

public class DestinationConfigTest extends JmsTestSupport {

    /**
     * Changes the given Properties in place and returns them; 500 ms keeps the client's wait in
     * assertNotServed short.
     */
    private static Properties shortTimeout(Properties config) {
        config.setProperty("clientTimeout", "500");
        return config;
    }

    @Test
    public void theLegacyDestinationIsServedBesideTheListAndGivesTheDefaultPath() throws Exception {
        // The legacy JMSDestName, JMSDestFactoryName and type keys sit at the top level, and
        // "orders" is listed as destinations.0; the test expects both to be served.
        Properties config = config();
        config.setProperty("JMSDestName", "requests");
        config.setProperty("JMSDestFactoryName", "QueueConnectionFactory");
        config.setProperty("type", "queue");
        addDestination(config, "orders", "QueueConnectionFactory", "queue");
        startServer(config);
        // The client gets a fresh config() with no destination entries, because it resolves names
        // through its reductions only.
        loadClient(config());

        assertServed("jms:queue::requests@QueueConnectionFactory:r", "first");
        assertEquals("POST jms:queue::requests@QueueConnectionFactory:r t first", handler.next(1000));
        assertServed("jms:queue::orders@QueueConnectionFactory:o", "second");
        assertEquals("POST jms:queue::orders@QueueConnectionFactory:o t second", handler.next(1000));

        // The legacy destination supplies the default absolute path, and getLocalPath keeps only
        // the path, so "svc#f?a=1" gives "svc".
        assertEquals("jms:queue::requests@QueueConnectionFactory:svc", server.getAbsolutePath("svc")[0].toString());
        assertEquals("svc", server.getLocalPath(new JmsUri("jms:queue::requests@QueueConnectionFactory:svc#f?a=1")));
    }

    @Test
    public void startWithAnEndpointServesOnlyThatDestination() throws Exception {
        // The server is built by hand because startServer always calls start(null), which starts
        // every configured destination.
        server = new JMSServer();
        server.load(new PropertiesConfigurable(queueServerConfig()));
        server.setHandler(handler);
        // An endpoint with no path names the one destination to start.
        server.start(new JmsUri("jms:queue::orders@QueueConnectionFactory"));
        loadClient(shortTimeout(config()));

        assertServed("jms:queue::orders@QueueConnectionFactory:o", "ordered");
        assertEquals("POST jms:queue::orders@QueueConnectionFactory:o t ordered", handler.next(1000));
        // "requests" is configured as the legacy destination but was not started, so the request
        // goes unanswered until the 500 ms client timeout.
        assertNotServed("jms:queue::requests@QueueConnectionFactory:r", null);
    }

    @Test
    public void theBaseContextPrefixesEveryJndiNameOnBothSides() throws Exception {
        Properties config = new Properties();
        config.setProperty("reductions.0.className", JndiReduction.class.getName());
        addReductionProperty(config, 0, "java.naming.factory.initial",
                "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        addReductionProperty(config, 0, "java.naming.provider.url", PROVIDER_URL);
        addReductionProperty(config, 0, "connectionFactoryNames", "jms/QueueConnectionFactory");
        addReductionProperty(config, 0, "queue.jms/requests", "requests");
        // baseContext "jms/" is prepended to every JNDI lookup, so "requests" resolves through the
        // binding "jms/requests".
        config.setProperty("baseContext", "jms/");
        config.setProperty("clientTimeout", "2000");
        loadClient(config);
        // The clone keeps the server's destination entry out of the Properties object the client
        // was loaded with.
        Properties serverConfig = (Properties) config.clone();
        addDestination(serverConfig, "requests", "QueueConnectionFactory", "queue");
        startServer(serverConfig);

        assertServed("jms:queue::requests@QueueConnectionFactory:svc", "based");
        // The recorded URI shows the prefixed names because the server builds it from its own
        // destination settings and not from the client's URI.
        assertEquals("POST jms:queue::jms/requests@jms/QueueConnectionFactory:svc t based", handler.next(1000));

        server.stop();
        // Restarting with null reuses the loaded config, so the prefix still applies after stop.
        server.start(null);
        assertServed("jms:queue::requests@QueueConnectionFactory:svc", "restarted");
        assertEquals("POST jms:queue::jms/requests@jms/QueueConnectionFactory:svc t restarted", handler.next(1000));
    }

    @Test
    public void afterStopNoRequestReachesTheHandler() throws Exception {
        startServer(queueServerConfig());
        loadClient(shortTimeout(config()));
        server.stop();
        assertFalse(server.isStarted());
        assertNotServed("jms:queue::requests@QueueConnectionFactory:r", null);
    }

    @Test
    public void afterDestroyNoRequestReachesTheHandler() throws Exception {
        startServer(queueServerConfig());
        loadClient(shortTimeout(config()));
        server.destroy();
        assertNotServed("jms:queue::requests@QueueConnectionFactory:r", null);
        // Set to null so stopAll does not destroy the server a second time.
        server = null;
    }
}
