/*
 * Runs full request/reply exchanges over queues on the in-JVM broker. The tests check status,
 * headers, body and URI parts, serverid selection, refusal of unknown methods, a reply sent before
 * close, and the timeout and close behaviour of the client's input message.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.transport.jms.client.JMSClientConnection;
import com.garnetor.transport.jms.server.JMSServerOutputMessage;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.junit.Test;

public class QueueRoundTripTest extends JmsTestSupport {

    @Test
    public void requestReachesTheHandlerAndItsReplyComesBack() throws Exception {
        startServer(queueServerConfig());
        loadClient(config());
        // For POST, call writes the X-Test header and body and closes the output message, which
        // sends the request.
        ClientConnection conn = call("jms:queue::requests@QueueConnectionFactory:echo?x=1",
                                     TransportMethod.POST, "hello", null);
        InputMessage in = conn.getInputMessage();
        assertEquals(201, in.getStatusCode());
        // The header value holds both ';' and '='. Splitting the entry
        // "X-Reply=text/xml;charset=UTF-8" at its first '=', as JmsUtils.createHeaders does, keeps
        // "charset=UTF-8" inside the value.
        assertEquals("text/xml;charset=UTF-8", in.getStringHeader("X-Reply"));
        assertEquals("echo hello", body(in));
        in.close();
        assertEquals("POST jms:queue::requests@QueueConnectionFactory:echo?x=1 t hello", handler.next(1000));
        // The remote address comes from a property the client sets on each request.
        assertNotNull(handler.lastConnection().getRemoteAddress());
    }

    @Test
    public void getIsSentAsTheConnectionIsMade() throws Exception {
        startServer(queueServerConfig());
        loadClient(config());
        // For GET, call writes nothing and never closes the output message, yet the handler still
        // receives the request. It records "null" because no X-Test header was set, and the body
        // is empty.
        ClientConnection conn = call("jms:queue::requests@QueueConnectionFactory:items", TransportMethod.GET, null, null);
        assertEquals("GET jms:queue::requests@QueueConnectionFactory:items null ", handler.next(2000));
        assertEquals("echo ", body(conn.getInputMessage()));
        conn.getInputMessage().close();
    }

    @Test
    public void replyComesOnTheReplyQueueNamedInTheUri() throws Exception {
        startServer(queueServerConfig());
        loadClient(config());
        // The reply queue named in parentheses and the fragment both reach the handler's URI
        // unchanged.
        ClientConnection conn = call("jms:queue::requests(replies)@QueueConnectionFactory:echo#part",
                                     TransportMethod.PUT, "put", null);
        assertEquals("echo put", body(conn.getInputMessage()));
        conn.getInputMessage().close();
        assertEquals("PUT jms:queue::requests(replies)@QueueConnectionFactory:echo#part t put", handler.next(1000));
    }

    @Test
    public void serverIdSelectsWhichServerServes() throws Exception {
        Properties serverConfig = queueServerConfig();
        serverConfig.setProperty("serverID", "s1");
        startServer(serverConfig);
        loadClient(config());

        // Port, userinfo and serverid from the client's URI appear in the handler's URI. serverid
        // s1 matches the server's serverID.
        ClientConnection conn = call("jms:port=5;userinfo=bob;serverid=s1:queue::requests@QueueConnectionFactory:echo",
                                     TransportMethod.DELETE, "d", null);
        assertEquals(201, conn.getInputMessage().getStatusCode());
        conn.getInputMessage().close();
        assertEquals("DELETE jms:port=5;userinfo=bob;serverid=s1:queue::requests@QueueConnectionFactory:echo t d",
                     handler.next(1000));

        // No server has serverID s2, so this request goes unanswered.
        assertNotServed("jms:serverid=s2:queue::requests@QueueConnectionFactory:echo", null);
    }

    @Test
    public void aMethodOtherThanTheFourIsRefused() throws Exception {
        loadClient(config());
        try {
            // Method 7 is none of POST, GET, PUT or DELETE, and newConnection refuses it with an
            // IOException. No server is started, and none is needed.
            client.newConnection(new JmsUri("jms:queue::requests@QueueConnectionFactory:echo"),
                                 TransportMethod.fromInt(7), null);
            fail("method 7 was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("isn't supported"));
        }
    }

    @Test
    public void aReplySentBeforeTheOutputMessageIsClosedGoesOutOnce() throws Exception {
        // This handler sends the reply itself before closing. The client must get exactly one
        // echo, and the handler must record just the one request.
        RecordingHandler sendFirst = new RecordingHandler() {
            protected void finish(OutputMessage out) throws IOException {
                ((JMSServerOutputMessage) out).send();
                out.close();
            }
        };
        startServer(queueServerConfig());
        // Replacing the handler after start means the inherited handler never sees this request.
        server.setHandler(sendFirst);
        loadClient(config());
        assertEquals("echo sent", body(call("jms:queue::requests@QueueConnectionFactory:s",
                                            TransportMethod.POST, "sent", null).getInputMessage()));
        assertEquals("POST jms:queue::requests@QueueConnectionFactory:s t sent", sendFirst.next(1000));
        assertNull(sendFirst.next(500));
    }

    @Test
    public void setTimeoutBoundsTheWaitForTheReply() throws Exception {
        Properties config = config();
        config.setProperty("clientTimeout", "20000");
        // No server is started, so the request is never answered, and the 20 s config timeout
        // would make the test slow.
        loadClient(config);
        JMSClientConnection conn = (JMSClientConnection) client.newConnection(
            new JmsUri("jms:queue::requests@QueueConnectionFactory:slow"), TransportMethod.GET, null);
        // setTimeout overrides clientTimeout for this connection only, so the no-reply error must
        // come in well under 5 s.
        conn.setTimeout(300);
        long begin = System.currentTimeMillis();
        assertNoReply(conn.getInputMessage());
        assertTrue(System.currentTimeMillis() - begin < 5000);
    }

    @Test
    public void closingWhileAReaderWaitsWakesItAndReleasesTheConnection() throws Exception {
        Properties config = config();
        config.setProperty("clientTimeout", "20000");
        loadClient(config);
        // The count is taken before any request, so any connection the pending request opens shows
        // up as an extra one.
        int before = brokerConnections();
        final InputMessage in = call("jms:queue::requests@QueueConnectionFactory:never",
                                     TransportMethod.POST, "waiting", null).getInputMessage();
        final AtomicReference<Throwable> woken = new AtomicReference<Throwable>();
        Thread reader = new Thread() {
            public void run() {
                try {
                    // No server is running, so this call blocks until the 20 s timeout unless
                    // close wakes it.
                    in.getStatusCode();
                } catch (Throwable t) {
                    woken.set(t);
                }
            }
        };
        reader.start();
        Thread.sleep(500);
        // Close from another thread must end the wait with a throwable; otherwise the reader stays
        // alive past join.
        in.close();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNotNull(woken.get());
        // The broker drops connections asynchronously, so the loop polls up to 50 times 100 ms for
        // the count to fall back.
        for (int i = 0; i < 50 && brokerConnections() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, brokerConnections());
    }
}
