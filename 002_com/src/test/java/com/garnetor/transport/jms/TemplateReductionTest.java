/*
 * Checks that a reduction written by a deployer, by extending ReductionTemplate, can carry JMS
 * traffic. DeployerReduction finds destinations and connection factories through JNDI and carries
 * each body as the plain bytes of a BytesMessage. The first test names it in the configuration of
 * both server and client and sends one request end to end. The second test calls it and
 * JndiReduction directly, sending two requests and answering each by hand through the reply
 * helper. Each helper call opens a new session on the shared connection, and closing the
 * connection closes them all.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.junit.Test;
import org.ixretia.transport.jms.Reduction;
import org.ixretia.transport.jms.ReductionTemplate;

public class TemplateReductionTest extends JmsTestSupport {

    /** A deployer's own reduction: JNDI lookups, the body as the plain bytes of a BytesMessage. */
    public static class DeployerReduction extends ReductionTemplate {
        /**
         * Counts startResolving calls across every instance and both tests, and it is never reset,
         * so a check on it can only give a lower bound.
         */
        static final AtomicInteger STARTED = new AtomicInteger();
        /**
         * Set only by startResolving, so every other method that uses it throws
         * NullPointerException if startResolving was not called first.
         */
        private InitialContext context;

        public void startResolving(Map properties) throws NamingException {
            // The map is copied into a Hashtable because InitialContext takes one as its
            // environment.
            context = new InitialContext(new Hashtable(properties));
            STARTED.incrementAndGet();
        }

        public void stopResolving() throws NamingException {
            context.close();
        }

        public boolean check() {
            return true;
        }

        /**
         * A name bound to some other kind of object fails the cast with ClassCastException, not
         * NamingException, here and in the three lookups below.
         */
        public Queue resolveQueue(String name) throws NamingException {
            return (Queue) context.lookup(name);
        }

        public Topic resolveTopic(String name) throws NamingException {
            return (Topic) context.lookup(name);
        }

        public QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException {
            return (QueueConnectionFactory) context.lookup(name);
        }

        public TopicConnectionFactory resolveTopicConnectionFactory(String name) throws NamingException {
            return (TopicConnectionFactory) context.lookup(name);
        }

        public void setProperty(Message m, String key, Object value) throws JMSException {
            // JMS takes only String and boxed primitives as property values, and any other object
            // makes setObjectProperty throw MessageFormatException.
            m.setObjectProperty(key, value);
        }

        public String getStringProperty(Message m, String name) throws JMSException {
            return m.getStringProperty(name);
        }

        /**
         * The body is written as plain bytes with no length or type marker, which getMessageData
         * below reads back whole.
         */
        public Message createMessage(byte[] data, Session session) throws JMSException {
            BytesMessage m = session.createBytesMessage();
            m.writeBytes(data);
            return m;
        }

        public byte[] getMessageData(Message message) {
            try {
                // Any other message type, such as a TextMessage, fails this cast with
                // ClassCastException.
                BytesMessage m = (BytesMessage) message;
                // The body length is cast to int so the whole body fits in one array, which
                // readBytes fills from the start of the received message.
                byte[] data = new byte[(int) m.getBodyLength()];
                m.readBytes(data);
                return data;
            } catch (JMSException e) {
                // The method declares no checked exception, so a JMS failure is rethrown unchecked
                // with its cause kept.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void requestAndReplyGoThroughADeployersReduction() throws Exception {
        Properties config = queueServerConfig();
        // The numbered key becomes the first entry of the reductions array, and the reduction is
        // loaded by class name from it, because the same config goes to both server and client
        // below.
        config.setProperty("reductions.0.className", DeployerReduction.class.getName());
        startServer(config);
        loadClient(config);
        InputMessage in = call("jms:queue::requests@QueueConnectionFactory:own", TransportMethod.POST, "mine", null)
            .getInputMessage();
        assertEquals(201, in.getStatusCode());
        assertEquals("text/xml;charset=UTF-8", in.getStringHeader("X-Reply"));
        assertEquals("echo mine", body(in));
        in.close();
        assertEquals("POST jms:queue::requests@QueueConnectionFactory:own t mine", handler.next(1000));
        // Expects a start from both the server and the client loaded above. The check uses >=
        // because the static counter also counts the starts made by the other test in the same
        // run.
        assertTrue(DeployerReduction.STARTED.get() >= 2);
    }

    /**
     * One reduction sends a request whose reply comes after the client gave up, then a second:
     * the receive takes the second one's reply, also when it is given no map for the properties.
     */
    @Test
    public void aLateReplyToAnEarlierRequestIsNotTakenForTheNextOne() throws Exception {
        Hashtable env = new Hashtable();
        // ActiveMQ's JNDI factory reads each queue.<name> entry as a binding of that name to a
        // queue of the given physical name, so "orders" and "replies" can be looked up.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        env.put(Context.PROVIDER_URL, PROVIDER_URL);
        env.put("queue.orders", "orders");
        env.put("queue.replies", "replies");
        // The same scenario runs once for each reduction, each with its own start and stop.
        Reduction[] reductions = {new DeployerReduction(), new JndiReduction()};
        for (int i = 0; i < reductions.length; i++) {
            Reduction reduction = reductions[i];
            reduction.startResolving(env);
            Queue orders = reduction.resolveQueue("orders");
            Queue replies = reduction.resolveQueue("replies");
            QueueConnection connection = reduction.resolveQueueConnectionFactory("QueueConnectionFactory")
                .createQueueConnection();
            // A JMS connection delivers nothing to its receivers until it is started, so without
            // this call every receive below would time out.
            connection.start();
            reduction.sendClientData(session(connection), orders, replies, "first".getBytes(), new HashMap(), 1, 4, 60000);
            // Nothing has answered "first" yet, so this receive waits and returns null, like a
            // client that gave up.
            assertNull(reduction.receiveClientData(session(connection), replies, 200, new HashMap()));
            // Answers "first", the only request on orders, so a stale "late" reply now waits on
            // replies.
            reply(reduction, connection, orders, replies, "late");
            reduction.sendClientData(session(connection), orders, replies, "second".getBytes(), new HashMap(), 1, 4, 60000);
            // Answers "second", so replies now holds "late" ahead of "answer".
            reply(reduction, connection, orders, replies, "answer");
            // The receive must pass over "late" and return "answer". The null map checks that it
            // works with no properties map.
            assertEquals("answer", new String(reduction.receiveClientData(session(connection), replies, 1000, null)));
            connection.close();
            reduction.stopResolving();
        }
    }

    private static QueueSession session(QueueConnection connection) throws JMSException {
        // The session is not transacted and uses automatic acknowledgement, so a message is
        // acknowledged as soon as receive returns it.
        return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** Takes the next request off the queue and replies to it as a server does. */
    private static void reply(Reduction reduction, QueueConnection connection, Queue orders, Queue replies,
                              String body) throws JMSException {
        QueueSession session = session(connection);
        // Waits up to 1000 ms for a request; if none comes, receive returns null and the next line
        // throws NullPointerException.
        Message request = session.createReceiver(orders).receive(1000);
        Map out = new HashMap();
        // The reply takes the request's correlation ID under callid, which is how the test ties
        // each reply to the request it answers.
        out.put("callid", request.getJMSCorrelationID());
        // msgHdr holds the reply header as name=value text.
        out.put("msgHdr", "X-Reply=" + body);
        reduction.sendData(session, replies, body.getBytes(), out, 1, 4, 60000);
    }
}
