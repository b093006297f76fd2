package org.ixretia.transport.jms;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.CallIdGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import javax.naming.NamingException;

/**
 * Common JMS request/response logic for Reduction implementations. Subclasses supply name lookup,
 * message creation, body access and property access.
 */
public abstract class ReductionTemplate implements Reduction {

    private static final Category log = Category.getCategory(ReductionTemplate.class.getName());
    private String serverSelector;
    private String callId;
    private Session serverSession;
    private MessageConsumer mc;

    @Override
    public abstract void startResolving(Map properties) throws NamingException;

    @Override
    public abstract void stopResolving() throws NamingException;

    @Override
    public abstract boolean check();

    @Override
    public abstract Queue resolveQueue(String queueName) throws NamingException;

    @Override
    public abstract Topic resolveTopic(String topicName) throws NamingException;

    @Override
    public abstract QueueConnectionFactory resolveQueueConnectionFactory(String factory)
            throws NamingException;

    @Override
    public abstract TopicConnectionFactory resolveTopicConnectionFactory(String factory)
            throws NamingException;

    public abstract void setProperty(Message m, String key, Object value)
            throws JMSException;

    public abstract String getStringProperty(Message tm, String name)
            throws JMSException;

    public abstract Message createMessage(byte[] data, Session session) throws JMSException;

    public abstract byte[] getMessageData(Message message);
    
    /* (non-Javadoc)
     * @see org.ixretia.transport.jms.Reduction#sendClientData(javax.jms.QueueSession, javax.jms.Queue, javax.jms.Queue, byte[], java.util.Map, int, int, int)
     */
    @Override
    public void sendClientData(QueueSession session, Queue queue, Queue replyQueue,
            byte[] data, Map properties, 
            int deliveryMode, int priority, int timeToLive) throws JMSException {
        try {
            Message tm = createMessage(data, session);

            QueueSender sender = session.createSender(queue);

            // The reply queue tells the server where to send its response.
            tm.setJMSReplyTo(replyQueue);
            
            Iterator iter = properties.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                
                Object value = properties.get(key);
                setProperty(tm, key, value);
            }
            
            /*
             * Posibly there is some server selector set.
             */
            serverSelector = (String) properties.get("svrSel");
            // The selector is kept in a field so that receiveClientData also filters the reply by
            // it.
            if (serverSelector != null) {
                setProperty(tm, "svrSel", serverSelector);
            }

            /*
             * Set the correlation ID so that the response to this client
             * can be selected.
             */
            String callId = newCallID();
            // Every request gets a correlation ID of its own, which receiveClientData uses to pick
            // out the reply, so a late reply to an earlier request is not taken for this one.
            tm.setJMSCorrelationID(callId);
            /*
             * Set message type to 'req' so that the server receives the message.
             */
            setProperty(tm, "type", "req");

            // Preserve provided time to Live
            sender.send(tm, deliveryMode, priority, timeToLive);

            sender.close();

        } catch (JMSException e) {
            throw e;
        } finally {
            // The session is closed even when sending fails, so each call needs a new session.
            session.close();
        }
    }

    @Override
    public byte[] receiveClientData(QueueSession session, Queue queue, long timeout,  Map properties)
            throws JMSException {
        // This selector matches only replies that carry this instance's call ID. Quotes in the
        // server selector are doubled to escape them; for example, a'b becomes svrSel='a''b'.
        String selector = "type='resp' AND JMSCorrelationID='"
                + getCallID()
                + "'"
                + (serverSelector == null ? "" : " AND svrSel='"
                        + serverSelector.replace("'", "''") + "'");
        QueueReceiver r = session.createReceiver(queue, selector);
        // receive returns null when the timeout expires, and the caller then gets null. A timeout
        // of 0 waits with no limit. The receiver is closed also when the receive fails.
        Message tm;
        try {
            tm = r.receive(timeout);
        } finally {
            r.close();
        }
        if (tm == null) {
            return null;
        }

        String headerString = getStringProperty(tm, "msgHdr");
        // The reply's headers and status are passed back to the caller through its map under
        // "msgHdr" and "msgSC", when it gave one.
        if (properties != null) {
            properties.put("msgHdr", headerString);        
            properties.put("msgSC", getStringProperty(tm, "msgSC"));
        }
        
        return getMessageData(tm);
    }

    @Override
    public void publishClientData(TopicSession session, Topic topic, byte[] data,
            Map jmsProperties, int deliveryMode, int priority, int timeToLive) throws JMSException {

        try {
            Message tm = createMessage(data, session);

            TopicPublisher publisher = session.createPublisher(topic);

            // Every caller property, including any "svrSel", is copied onto the message. Published
            // requests carry no reply queue and no correlation ID.
            setJmsProperties(jmsProperties, tm);

            /*
             * Posibly there is some server selector set.
             */
            serverSelector = (String) jmsProperties.get("svrSel");
            /*
             * Set message type to 'req' so that the server receives the message.
             */
            setProperty(tm, "type", "req");

            // Preserve provided time to Live
            publisher.publish(tm, deliveryMode, priority, timeToLive);
        } catch (JMSException e) {
            throw e;
        } finally {
            session.close();
        }

    }

    /**
     * Synchronized so that two threads making the first call at the same time still share one ID.
     */
    private synchronized String getCallID() {
        if (callId != null) {
            return callId;
        }
        callId = CallIdGenerator.getUUID();
        return callId;
    }

    /**
     * Replaces the call ID with a new one, for a new request.
     */
    private synchronized String newCallID() {
        callId = CallIdGenerator.getUUID();
        return callId;
    }

    private void setJmsProperties(Map jmsProperties, Message tm)
            throws JMSException {
        Iterator iter = jmsProperties.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            
            Object value = jmsProperties.get(key);
            setProperty(tm, key, value);
        }
    }

    boolean cont = true;

    /* (non-Javadoc)
    * @see org.ixretia.transport.jms.Reduction#startQueueListening(org.ixretia.transport.jms.JmsDataHandler, javax.jms.QueueSession, javax.jms.Queue, java.lang.String)
    */
    @Override
    public void startQueueListening(JmsDataHandler h, QueueSession session,
            Queue queue, String serverSelector) throws JMSException {
        startListening(h, session, queue, serverSelector, false, null);
    }

    /**
     * Registers a listener for requests on the given queue or topic.
     */
    private void startListening(JmsDataHandler h, Session session,
            Destination dest, String serverSelector, boolean sp,
            String durableId) throws JMSException {
        cont = true;
	/*
	 * Only requests are received, optionally restricted to the server selector.
	 */
        String selector = "type='req"
                + (serverSelector == null ? "'" : "' AND svrSel='"
                        + serverSelector.replace("'", "''") + "'");

        // sp false means a queue receiver. sp true means a topic subscriber, which is durable only
        // when durableId is given. noLocal is false, so messages from this connection are
        // delivered too.
        if (!sp) {
            mc = ((QueueSession) session).createReceiver((Queue) dest,
                    selector);
        } else {
            if (durableId == null) {
                mc = ((TopicSession) session).createSubscriber((Topic) dest,
                        selector, false);
            } else {
                mc = ((TopicSession) session).createDurableSubscriber(
                        (Topic) dest, durableId, selector, false);
            }
        }

        // Only one consumer and one session are tracked. A second start replaces both, and
        // stopListening closes only the latest.
        serverSession = session;
        mc.setMessageListener(new MsgListener(sp, serverSelector, h, this));
    }

    @Override
    public void startTopicListening(JmsDataHandler h, TopicSession session,
            Topic topic, String serverSelector, String durableId)
            throws JMSException {
        startListening(h, session, topic, serverSelector, true, durableId);
    }

    /* (non-Javadoc)
    * @see org.ixretia.transport.jms.Reduction#stopListening()
    */
    @Override
    public void stopListening() {
        // The consumer is closed before its session. Close errors are ignored so that both steps
        // always run.
        cont = false;
        try {
            mc.close();
        } catch (JMSException e1) {
            // Ignore
        }
        
        try {
            serverSession.close();
        } catch (JMSException e) {
            // Ignore this exception
        } finally {
            serverSession = null;
        }
        
        serverSession = null;
    }

    @Override
    public void sendData(QueueSession session, Queue queue, byte[] data, Map outputProperties, 
                         int deliveryMode, int priority, int timeToLive) throws JMSException {

        // "callid" is removed from the map, which changes the caller's map. It becomes the
        // correlation ID instead of being copied as a property.
        String callId = (String) outputProperties.get("callid");
        outputProperties.remove("callid");

        Message tm = createMessage(data, session);
        tm.setJMSCorrelationID(callId);
        // The type "resp" is what the selector in receiveClientData expects.
        setProperty(tm, "type", "resp");
        setJmsProperties(outputProperties, tm);

        QueueSender s = session.createSender(queue);

        s.send(tm, deliveryMode, priority, timeToLive);
        s.close();
        // This closes the session passed in by the caller.
        session.close();
    }

    private void putProperty(Map properties, Object key, Object value) {
        // Null values are skipped, so properties missing from the message are left out of the map.
        if (value != null) {
            properties.put(key, value);
        }
    }
    
    /**
     * Hands each received request to the JmsDataHandler, together with its properties and a map
     * for the reply's properties.
     */
    private class MsgListener implements MessageListener {
        private boolean subPub;
        private String sSelector;
        private JmsDataHandler h;
        private Reduction reduction; 
        

        public void onMessage(Message tm) {
            try {
                byte[] data = getMessageData(tm); 

                Map outputProperties = new HashMap();

                /*
                 * Correlation ID and server selector are passed on only
                 * for queue requests.
                 */
                if (!subPub) {
                    // The correlation ID and selector are passed on only for queue requests,
                    // because the reply is matched on them.
                    String corrId = tm.getJMSCorrelationID();

                    putProperty(outputProperties, "callid", corrId);
                    putProperty(outputProperties, "svrSel", sSelector);
                }

                Map properties = new HashMap();
                
                Integer callMethod = null;
                try {
                    // getIntProperty throws when the property is missing or cannot be converted.
                    // In that case "callMethod" is left out.
                    callMethod = new Integer(tm.getIntProperty("callMethod")); 
                } catch (Exception e) {
                    // Ignored: the message may carry no callMethod property.
                }
                
                putProperty(properties, "callMethod", callMethod);
                
                putProperty(properties, "msgHdr", getStringProperty(tm, "msgHdr"));
                putProperty(properties, "msgCAddr", getStringProperty(tm, "msgCAddr"));
                putProperty(properties, "msgPort", getStringProperty(tm, "msgPort"));
                putProperty(properties, "msgUserinfo", getStringProperty(tm, "msgUserinfo"));
                putProperty(properties, "msgPath", getStringProperty(tm, "msgPath"));
                putProperty(properties, "msgFrg", getStringProperty(tm, "msgFrg"));
                putProperty(properties, "msgQuery", getStringProperty(tm, "msgQuery"));
                putProperty(properties, "msgSC", getStringProperty(tm, "msgSC"));
                
                // Any exception from reading the message or from the handler is logged here, while
                // listening, so none reaches the JMS provider.
                h.processData(data, properties, outputProperties, reduction, tm.getJMSReplyTo());
            } catch (Exception e) {
                if (cont)
                    log.error("", e);
            }
        }

        public MsgListener(boolean subPub, String sSelector,
                           JmsDataHandler h, Reduction reduction) {
            this.subPub = subPub;
            this.sSelector = sSelector;
            this.h = h;
            this.reduction = reduction;
        }

    }

}
