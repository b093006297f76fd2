/*
 * Checks requests sent over a JMS topic rather than a queue. The client gets status 202 without
 * waiting for a reply, and the handler still receives the request. A second test keeps a durable
 * subscription, so that a message published while the server is down reaches it after a restart.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.junit.Test;

public class TopicPublishTest extends JmsTestSupport {

    @Test
    public void publishedRequestReachesTheHandlerAndTheClientSees202() throws Exception {
        Properties serverConfig = config();
        addDestination(serverConfig, "news", "TopicConnectionFactory", "topic");
        startServer(serverConfig);
        loadClient(config());
        ClientConnection conn = call("jms:topic::news@TopicConnectionFactory:bulletin",
                                     TransportMethod.POST, "headline", null);
        assertEquals(202, conn.getInputMessage().getStatusCode());
        assertEquals("POST jms:topic::news@TopicConnectionFactory:bulletin t headline", handler.next(2000));
        // The handler's reply cannot go back over a topic, so its attempt is recorded as a failure
        // after the request itself.
        assertEquals("reply failed: Unable to send synchronous response over JMS topic", handler.next(1000));
    }

    @Test
    public void durableSubscriptionKeepsWhatIsPublishedWhileTheServerIsDown() throws Exception {
        Properties serverConfig = config();
        // A JMS durable subscription needs a client ID on its connection, given here through the
        // reduction's properties.
        addReductionProperty(serverConfig, 0, "clientID", "news-server");
        addDestination(serverConfig, "news", "TopicConnectionFactory", "topic");
        serverConfig.setProperty("destinations.0.durableId", "news-sub");
        startServer(serverConfig);
        // The first start registers the durable subscription news-sub; JMS keeps only what is
        // published after a durable subscription exists.
        server.destroy();

        Properties clientConfig = config();
        // Persistent delivery has the broker store the message for the inactive subscriber rather
        // than risk losing it.
        clientConfig.setProperty("deliveryMode", "persistent");
        loadClient(clientConfig);
        ClientConnection conn = call("jms:topic::news@TopicConnectionFactory:late", TransportMethod.PUT, "kept", null);
        assertEquals(202, conn.getInputMessage().getStatusCode());

        startServer(serverConfig);
        assertEquals("PUT jms:topic::news@TopicConnectionFactory:late t kept", handler.next(2000));
    }
}
