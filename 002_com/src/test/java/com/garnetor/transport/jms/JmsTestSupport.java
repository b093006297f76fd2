package com.garnetor.transport.jms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.transport.jms.client.JMSClient;
import com.garnetor.transport.jms.server.JMSServer;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.garnetor.config.PropertiesConfigurable;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.junit.After;
import org.junit.Before;

/**
 * Starts an ActiveMQ broker inside the test JVM for each test, writes configs for the stubs'
 * PropertiesConfigurable, and joins JMSServer and JMSClient as the platform does.
 */
public abstract class JmsTestSupport {

    protected static final String PROVIDER_URL = "vm://localhost?broker.persistent=false";

    private BrokerService broker;
    protected JMSServer server;
    protected JMSClient client;
    protected final RecordingHandler handler = new RecordingHandler();

    @Before
    public void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
    }

    @After
    public void stopAll() throws Exception {
        if (server != null) {
            server.destroy();
        }
        if (client != null) {
            client.destroy();
        }
        broker.stop();
    }

    /**
     * A config with the JndiReduction over the broker and a short client timeout.
     */
    protected static Properties config() {
        Properties p = new Properties();
        setReduction(p, 0, JndiReduction.class.getName(), "requests");
        p.setProperty("clientTimeout", "2000");
        return p;
    }

    /**
     * Lists a reduction over the broker with the JNDI names requests (bound to the given queue),
     * replies, orders and news.
     */
    protected static void setReduction(Properties p, int index, String className, String requestsQueue) {
        p.setProperty("reductions." + index + ".className", className);
        addReductionProperty(p, index, "java.naming.factory.initial",
                "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        addReductionProperty(p, index, "java.naming.provider.url", PROVIDER_URL);
        addReductionProperty(p, index, "queue.requests", requestsQueue);
        addReductionProperty(p, index, "queue.replies", "replies");
        addReductionProperty(p, index, "queue.orders", "orders");
        addReductionProperty(p, index, "topic.news", "news");
    }

    protected static void addReductionProperty(Properties p, int reduction, String key, String value) {
        int i = 0;
        while (p.containsKey("reductions." + reduction + ".properties." + i + ".key")) {
            i++;
        }
        p.setProperty("reductions." + reduction + ".properties." + i + ".key", key);
        p.setProperty("reductions." + reduction + ".properties." + i + ".value", value);
    }

    protected static void addDestination(Properties p, String name, String factory, String type) {
        int i = 0;
        while (p.containsKey("destinations." + i + ".JMSDestName")) {
            i++;
        }
        p.setProperty("destinations." + i + ".JMSDestName", name);
        p.setProperty("destinations." + i + ".JMSDestFactoryName", factory);
        p.setProperty("destinations." + i + ".type", type);
    }

    /** The connections the broker has open now. */
    protected int brokerConnections() throws Exception {
        return broker.getBroker().getClients().length;
    }

    protected static Properties queueServerConfig() {
        Properties p = config();
        addDestination(p, "requests", "QueueConnectionFactory", "queue");
        return p;
    }

    protected void startServer(Properties config) {
        server = new JMSServer();
        server.load(new PropertiesConfigurable(config));
        server.setHandler(handler);
        server.start(null);
    }

    protected void loadClient(Properties config) {
        client = new JMSClient();
        client.load(new PropertiesConfigurable(config));
    }

    /**
     * Sends a request with the header X-Test; for all but GET the body is written and the output
     * message closed.
     */
    protected ClientConnection call(String uri, TransportMethod method, String body, Map properties)
            throws IOException {
        ClientConnection conn = client.newConnection(new JmsUri(uri), method, properties);
        if (method != TransportMethod.GET) {
            OutputMessage out = conn.getOutputMessage();
            out.setStringHeader("X-Test", "t");
            out.write(body.getBytes(UTF_8));
            out.close();
        }
        return conn;
    }

    /** Posts a request and asserts that its body comes back echoed. */
    protected void assertServed(String uri, String body) throws Exception {
        ClientConnection conn = call(uri, TransportMethod.POST, body, null);
        assertEquals("echo " + body, body(conn.getInputMessage()));
        conn.getInputMessage().close();
    }

    /**
     * Posts a request and asserts that no handler gets it, and that the reader is told no reply
     * came within the client timeout rather than given a status or body.
     */
    protected void assertNotServed(String uri, Map properties) throws Exception {
        ClientConnection conn = call(uri, TransportMethod.POST, "lost", properties);
        assertNoReply(conn.getInputMessage());
        conn.getInputMessage().close();
        assertNull(handler.next(500));
    }

    protected static void assertNoReply(InputMessage in) throws IOException {
        try {
            fail("status " + in.getStatusCode());
        } catch (RuntimeWrappedException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No JMS reply received"));
        }
        try {
            fail("body " + body(in));
        } catch (RuntimeWrappedException expected) {
        }
    }

    protected static String body(InputMessage in) throws IOException {
        return new String(in.readAllBytes(), UTF_8);
    }

    /**
     * Records each request as "METHOD uri header body" and replies, where it can, with the body
     * echoed back, the header X-Reply (a value with = and ;) and the status 201.
     */
    protected static class RecordingHandler implements ConnectionHandler {
        private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        private final BlockingQueue<ServerConnection> connections = new LinkedBlockingQueue<ServerConnection>();

        public void handlePost(ServerConnection conn) {
            handle("POST", conn);
        }

        public void handleGet(ServerConnection conn) {
            handle("GET", conn);
        }

        public void handlePut(ServerConnection conn) {
            handle("PUT", conn);
        }

        public void handleDelete(ServerConnection conn) {
            handle("DELETE", conn);
        }

        private void handle(String method, ServerConnection conn) {
            try {
                InputMessage in = conn.getInputMessage();
                String body = body(in);
                connections.add(conn);
                requests.add(method + " " + conn.getURI().toExternalForm() + " "
                             + in.getStringHeader("x-test") + " " + body);
                OutputMessage out = conn.getOutputMessage();
                out.setStringHeader("X-Reply", "text/xml;charset=UTF-8");
                out.setStatusCode(201);
                out.write(("echo " + body).getBytes(UTF_8));
                finish(out);
            } catch (IOException e) {
                requests.add("reply failed: " + e.getMessage());
            }
        }

        /** Sends the reply. */
        protected void finish(OutputMessage out) throws IOException {
            out.close();
        }

        /** The next request recorded, or null when none comes within the time given. */
        public String next(long millis) throws InterruptedException {
            return requests.poll(millis, TimeUnit.MILLISECONDS);
        }

        public ServerConnection lastConnection() {
            return connections.peek();
        }
    }
}
