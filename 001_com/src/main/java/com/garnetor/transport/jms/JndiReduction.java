/*
 * Resolves JMS queues, topics and connection factories through a JNDI context, and moves
 * length-prefixed byte payloads over them for both the client and the server side. On the client,
 * sendClientData and publishClientData write a request marked "type"="req" and record the server
 * selector, and sendClientData also sets a fresh call ID; receiveClientData then selects the
 * "resp" message carrying that ID and selector. On the server, startQueueListening or
 * startTopicListening registers a MsgListener filtered on requests, which decodes each body and
 * its properties and passes them to the JmsDataHandler, and sendData writes the reply with the
 * request's call ID as its correlation ID. startResolving must run before any resolve call. callId
 * and serverSelector are instance state shared between a send and the following receive.
 */
package com.garnetor.transport.jms;

import com.garnetor.debug.Category;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.ixretia.transport.jms.JmsDataHandler;
import org.ixretia.transport.jms.Reduction;

public class JndiReduction implements Reduction {
    /**
     * Set by startResolving and cleared by stopResolving; every resolve method looks up through
     * it, so they work only between those two calls.
     */
    private InitialContext context;
    /**
     * Taken from the "svrSel" entry of the last sent or published request and added to the reply
     * selector in receiveClientData; null leaves that clause out.
     */
    private String serverSelector; // svrSel
    private String callId;
    /**
     * Session the server listener was created on, kept only so stopListening can close it.
     */
    private Session serverSession;
    private Category log =
            Category.getCategory("com.garnetor.transport.jms.JndiReduction");
    /**
     * One consumer per instance: a second startListening replaces this reference.
     */
    private MessageConsumer mc;
    /**
     * Cleared by stopListening so that exceptions the listener hits while the consumer is closing
     * are not logged.
     */
    boolean cont = true;

    /**
     * The ID of the latest request sent through this instance, which the response selector
     * matches; sendClientData makes a new one for each request.
     */
    public synchronized String getCallID() {
        // Created lazily on first use; later calls return the same ID until newCallID replaces it.
        if (callId != null) {
            return callId;
        }

        return callId = CallIdGenerator.getUUID();
    }

    /**
     * Always replaces the ID, unlike getCallID; both lock the instance, so the two calls never
     * interleave.
     */
    private synchronized String newCallID() {
        return callId = CallIdGenerator.getUUID();
    }

    /**
     * A null map gives the default JNDI environment; otherwise the entries are copied into a
     * Hashtable, the type the InitialContext constructor takes.
     */
    public void startResolving(Map properties) throws NamingException {
        if (properties != null) {
            context =
                    new InitialContext(new Hashtable(properties));
        } else {
            context = new InitialContext();
        }
    }

    /**
     * After this the resolve methods cannot be used until startResolving runs again.
     */
    public void stopResolving() throws NamingException {
        context.close();
        context = null;
    }

    public boolean check() {
        return true;
    }

    public Queue resolveQueue(String name) throws NamingException {
        Object obj = context.lookup(name);

        // narrow handles lookups that return a remote stub instead of the plain object.
        return (Queue) PortableRemoteObject.narrow(obj, Queue.class);
    }

    public Topic resolveTopic(String name) throws NamingException {
        Object obj = context.lookup(name);

        return (Topic) PortableRemoteObject.narrow(obj, Topic.class);
    }

    /**
     * Same lookup and narrow as resolveQueue; narrow throws ClassCastException when the bound
     * object is not of the requested type.
     */
    public QueueConnectionFactory resolveQueueConnectionFactory(String name)
            throws NamingException {
        Object obj = context.lookup(name);

        return (QueueConnectionFactory) PortableRemoteObject.narrow(obj, QueueConnectionFactory.class);
    }

    public TopicConnectionFactory resolveTopicConnectionFactory(String name)
            throws NamingException {
        Object obj = context.lookup(name);

        return (TopicConnectionFactory) PortableRemoteObject.narrow(obj, TopicConnectionFactory.class);
    }

    // used for sending request to the server
    /**
     * Sends the request data. The given session is closed by this method.
     *
     * @param session         created session; closed before this method returns.
     * @param queue           Queue to which this method should send data.
     * @param replyQueue      Queue set as <code>JMSReplyTo</code> of the message.
     * @param data            Data sent to the server.
     * @param jmsProperties JMS Properties. Integer and String values are set
     *                        on the message; <code>svrSel</code> is the server
     *                        selector.
     * @param deliveryMode
     * @param priority
     * @param timeToLive
     * @throws javax.jms.JMSException
     */
    public void sendClientData(QueueSession session,
                               Queue queue,
                               Queue replyQueue,
                               byte[] data,
                               Map jmsProperties,
                               int deliveryMode,
                               int priority,
                               int timeToLive)
            throws JMSException {
        try {
            BytesMessage tm = session.createBytesMessage();
            QueueSender sender = session.createSender(queue);

            tm.setJMSReplyTo(replyQueue);

            // Body layout shared by both sides: a 4-byte int length, then exactly that many bytes,
            // so a 10-byte request becomes a 14-byte body.
            tm.writeInt(data.length);
            tm.writeBytes(data);

            // Only Integer and String values become message properties; other types and null
            // values are skipped without error.
            Iterator iter = jmsProperties.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                Object value = jmsProperties.get(key);

                if (value instanceof Integer) {
                    tm.setIntProperty(key, ((Integer) value).intValue());
                }

                if (value instanceof String) {
                    tm.setStringProperty(key, (String) value);
                }
            }

            // Stored for receiveClientData; a non-String "svrSel" value throws ClassCastException
            // here.
            serverSelector = (String) jmsProperties.get("svrSel");

            if (serverSelector != null) {
                tm.setStringProperty("svrSel", serverSelector);
            }

            // A new ID per request, so the next receiveClientData, which reads it through
            // getCallID, selects only the reply to this send.
            String callId = newCallID();

            // The server copies this ID back into the response's correlation ID, so the client's
            // selector matches only its own reply, and not a late one to an earlier request.
            tm.setJMSCorrelationID(callId);
            // Marks the message as a request, the clause that the server listener's selector
            // filters on.
            tm.setStringProperty("type", "req");

            sender.send(tm, deliveryMode, priority, timeToLive);
        } catch (JMSException e) {
            throw e;
        } finally {
            // Runs on success and on failure, so the caller must not reuse the session afterwards.
            session.close();
        }
    }

    public byte[] receiveClientData(QueueSession session, Queue queue,
                                    long timeout, Map properties)
            throws JMSException {
        // With call ID "abc" and selector "s1" this gives type='resp' AND JMSCorrelationID='abc'
        // AND svrSel='s1'; with no selector the last clause is dropped.
        String selector =
                "type='resp'" + " AND JMSCorrelationID='" + getCallID() + "'"
                        + (serverSelector == null
                           ? ""
                           : " AND svrSel='" + serverSelector + "'");

        // Unlike the send methods, this method leaves the session open.
        QueueReceiver r = session.createReceiver(queue, selector);

        // receive returns null when nothing matching arrives within the timeout; under JMS rules a
        // timeout of 0 waits without limit.
        BytesMessage tm = (BytesMessage) r.receive(timeout);

        if (tm == null) {
            log.error("JMS client transport expired");

            return null;
        }
        // Retrieve the header of response which is stored in String property
        // named "msgHdr"
        String headerString = tm.getStringProperty("msgHdr");

        // Retrieve the protocol response status code which is stored in String property
        // named "msgSC"
        String statusCode = null;
        try {
            // A failed read of msgSC counts as absent, while a failed read of msgHdr above
            // propagates.
            statusCode = tm.getStringProperty("msgSC");
        } catch (JMSException e) {
            statusCode = null;
        }

        // Only values that are present are put, so the caller's map, when it gave one, must be
        // mutable.
        if (headerString != null && properties != null) {
            properties.put("msgHdr", headerString);
        }
        if (statusCode != null && properties != null) {
            properties.put("msgSC", statusCode);
        }

        // The reply uses the same length-prefixed layout that sendData writes.
        int dataLen = tm.readInt();
        return readData(tm, dataLen);
    }

    private static byte[] readData(BytesMessage tm, int dataLen)
            throws JMSException {
        // A negative length read from a corrupt body is rejected before anything is allocated.
        if (dataLen < 0) {
            throw new JMSException("Invalid data length: " + dataLen);
        }
        // Initial capacity is capped at 8192, so a large declared length does not allocate up
        // front; the stream grows as bytes arrive.
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(Math.min(dataLen, 8192));
        byte[] buf = new byte[8192];
        int remaining = dataLen;

        while (remaining > 0) {
            // Reads in chunks of at most 8192; a declared 20000 is read as 8192, 8192, then 3616.
            int n = tm.readBytes(buf, Math.min(buf.length, remaining));
            // readBytes returns -1 at the end of the body, so a body shorter than its declared
            // length fails here instead of yielding a short array.
            if (n <= 0) {
                throw new JMSException("Message body is shorter than "
                                       + "the declared data length");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Publishes the request data. The given session is closed by this method.
     *
     * @param session
     * @param topic
     * @param data
     * @param jmsProperties
     * @param deliveryMode
     * @param priority
     * @param timeToLive
     * @throws JMSException
     */
    public void publishClientData(TopicSession session,
                                  Topic topic,
                                  byte[] data,
                                  Map jmsProperties,
                                  int deliveryMode,
                                  int priority,
                                  int timeToLive)
            throws JMSException {
        // Unlike sendClientData this sets no reply-to or correlation ID, so there is no reply for
        // receiveClientData to match by ID.
        try {
            BytesMessage tm = session.createBytesMessage();
            TopicPublisher publisher = session.createPublisher(topic);

            tm.writeInt(data.length);
            tm.writeBytes(data);

            setJmsProperties(jmsProperties, tm);

            // Recorded for a later receive but not set again on the message; it is there only if
            // setJmsProperties wrote it as a String.
            serverSelector = (String) jmsProperties.get("svrSel");

            tm.setStringProperty("type", "req");

            publisher.publish(tm, deliveryMode, priority, timeToLive);
        } catch (JMSException e) {
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Copies Integer and String entries into message properties; any other value type is ignored.
     */
    private void setJmsProperties(Map jmsProperties, Message tm)
            throws JMSException {
        Iterator iter = jmsProperties.keySet().iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = jmsProperties.get(key);

            if (value instanceof Integer) {
                tm.setIntProperty(key, ((Integer) value).intValue());
            }

            if (value instanceof String) {
                tm.setStringProperty(key, (String) value);
            }
        }
    }

    // used on the server
    public void startQueueListening(JmsDataHandler h, QueueSession session,
                                    Queue queue, String serverSelector)
            throws JMSException {
        // sp false takes the queue branch of startListening, where durableId has no use.
        startListening(h, session, queue, serverSelector, false, null);
    }

    private void startListening(JmsDataHandler handler, Session session,
                                Destination dest, String serverSelector,
                                boolean sp, String durableId)
            throws JMSException {
        // Set again when listening starts after a stopListening.
        cont = true;
        // Gives type='req', or with selector s1 gives type='req' AND svrSel='s1'; each branch
        // closes the quote opened before it.
        String selector =
                "type='req" + (serverSelector == null
                               ? "'"
                               : "' AND svrSel='" + serverSelector + "'");

        // sp picks a queue receiver or a topic subscriber; the session and destination must be of
        // the matching kind or the casts throw ClassCastException.
        if (!sp) {
            mc = ((QueueSession) session).createReceiver((Queue) dest,
                                                         selector);
        } else {
            // Without a durable ID the subscription lasts only while the subscriber is open; with
            // one, the provider keeps messages under that name while it is disconnected.
            if (durableId == null) {
                mc = ((TopicSession) session).createSubscriber((Topic) dest,
                                                               selector,
                                                               false);
            } else {
                mc = ((TopicSession) session).createDurableSubscriber((Topic) dest,
                                                                      durableId,
                                                                      selector,
                                                                      false);
            }
        }

        serverSession = session;
        // From here messages are delivered asynchronously to the listener once the session's
        // connection is started.
        mc.setMessageListener(new MsgListener(sp, serverSelector, handler,
                                              this));
    }

    public void startTopicListening(JmsDataHandler h, TopicSession session,
                                    Topic topic, String serverSelector,
                                    String durableId)
            throws JMSException {
        startListening(h, session, topic, serverSelector, true, durableId);
    }

    public void stopListening() {
        // Cleared first so that listener exceptions raised by the shutdown below are not logged.
        cont = false;

        // Close errors are ignored so that the session close below still runs.
        try {
            mc.close();
        } catch (JMSException e) {
        }

        try {
            serverSession.close();
        } catch (JMSException e) {
        } finally {
            serverSession = null;
        }

        serverSession = null;
    }

    /**
     * The request's call ID arrives in outputProperties under "callid", put there by MsgListener;
     * it becomes the correlation ID and is removed from the caller's map so that it is not also
     * written as a property.
     */
    public void sendData(QueueSession session, Queue queue, byte[] data,
                         Map outputProperties, int deliveryMode, int priority,
                         int timeToLive)
            throws JMSException {
        String callId = (String) outputProperties.get("callid");

        outputProperties.remove("callid");

        BytesMessage tm = session.createBytesMessage();

        tm.setJMSCorrelationID(callId);
        // The client's receive selector requires type 'resp'.
        tm.setStringProperty("type", "resp");

        setJmsProperties(outputProperties, tm);

        tm.writeInt(data.length);
        log.debug("data length : " + data.length);
        tm.writeBytes(data);

        QueueSender s = session.createSender(queue);

        s.send(tm, deliveryMode, priority, timeToLive);

        session.close();
    }

    /**
     * Returns null instead of throwing when the property cannot be read as a String.
     */
    private String getStringProperty(Message tm, String key) {
        String value = null;

        try {
            value = tm.getStringProperty(key);
        } catch (JMSException e) {
            value = null;
        }
        return value;
    }

    /**
     * Null values are skipped, so an absent property leaves no key in the map.
     */
    private void putProperty(Map properties, Object key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * subPub true marks topic delivery, for which no reply routing data is gathered.
     */
    public class MsgListener implements MessageListener {
        private boolean subPub;
        private String sSelector;
        private JmsDataHandler h;
        private Reduction reduction;

        public void onMessage(Message message) {
            try {
                BytesMessage tm = (BytesMessage) message;
                // Same length-prefixed layout the client writes.
                int dataLen = tm.readInt();
                byte[] data = readData(tm, dataLen);

                Map outputProperties = new HashMap();

                // Only queue requests get callid and svrSel, which sendData needs to address the
                // reply; topic requests leave outputProperties empty.
                if (!subPub) {
                    String corrId = tm.getJMSCorrelationID();

                    putProperty(outputProperties, "callid", corrId);
                    putProperty(outputProperties, "svrSel", sSelector);
                }

                Map properties = new HashMap();
                Integer callMethod = null;
                try {
                    // getIntProperty throws when the property is absent or cannot be converted;
                    // callMethod then stays null and putProperty leaves it out.
                    callMethod = new Integer(tm.getIntProperty("callMethod"));
                } catch (Exception e) {
                }

                putProperty(properties, "callMethod", callMethod);
                putProperty(properties, "msgHdr", getStringProperty(tm, "msgHdr"));
                putProperty(properties, "msgCAddr", getStringProperty(tm, "msgCAddr"));
                putProperty(properties, "msgPort", getStringProperty(tm, "msgPort"));
                putProperty(properties, "msgUserinfo", getStringProperty(tm, "msgUserinfo"));
                putProperty(properties, "msgPath", getStringProperty(tm, "msgPath"));
                putProperty(properties, "msgFrg", getStringProperty(tm, "msgFrg"));
                putProperty(properties, "msgQuery", getStringProperty(tm, "msgQuery"));
                putProperty(properties, "msgReplName", getStringProperty(tm, "msgReplName"));

                putProperty(properties, "msgSC", getStringProperty(tm, "msgSC"));

                // The reply-to destination and this reduction are passed on with the data and both
                // property maps.
                h.processData(data, properties, outputProperties, reduction,
                              tm.getJMSReplyTo());
            }
            catch (Exception e) {
                // Failures are logged only while listening; after stopListening they are dropped.
                if (cont) {
                    log.error("", e);
                }
            }
        }

        public MsgListener(boolean subPub, String sSelector, JmsDataHandler h,
                           Reduction reduction) {
            this.subPub = subPub;
            this.sSelector = sSelector;
            this.h = h;
            this.reduction = reduction;
        }
    }
}
