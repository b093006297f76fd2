package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportMethod;
import org.junit.Test;
import org.ixretia.transport.jms.ReductionTemplate;

public class TemplateReductionTest extends JmsTestSupport {

    /** A deployer's own reduction: JNDI lookups, the body as the plain bytes of a BytesMessage. */
    public static class DeployerReduction extends ReductionTemplate {
        static final AtomicInteger STARTED = new AtomicInteger();
        private InitialContext context;

        public void startResolving(Map properties) throws NamingException {
            context = new InitialContext(new Hashtable(properties));
            STARTED.incrementAndGet();
        }

        public void stopResolving() throws NamingException {
            context.close();
        }

        public boolean check() {
            return true;
        }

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
            m.setObjectProperty(key, value);
        }

        public String getStringProperty(Message m, String name) throws JMSException {
            return m.getStringProperty(name);
        }

        public Message createMessage(byte[] data, Session session) throws JMSException {
            BytesMessage m = session.createBytesMessage();
            m.writeBytes(data);
            return m;
        }

        public byte[] getMessageData(Message message) {
            try {
                BytesMessage m = (BytesMessage) message;
                byte[] data = new byte[(int) m.getBodyLength()];
                m.readBytes(data);
                return data;
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void requestAndReplyGoThroughADeployersReduction() throws Exception {
        Properties config = queueServerConfig();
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
        assertTrue(DeployerReduction.STARTED.get() >= 2);
    }
}
