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

public abstract class ReductionTemplate implements Reduction {

	private static final Category log = Category.getCategory(ReductionTemplate.class.getName());
	// not thread save :-(
	private String serverSelector;
	private String callId;
	private Session serverSession;
	private MessageConsumer consumer;

	/**
	 * Intiates resolution.
	 * @see #stopResolving
	 * @param props additional properties to use when resolving
	 */

	abstract public void startResolving(final Map props)
		throws NamingException;

	/**
	 * Closes resolving. Should be called when resolving finished
	 * if this reduced cares about resources.
	 *
	 * @see #startResolving
	 */
	abstract public void stopResolving() throws NamingException;

	abstract public boolean check();
	
	/**
	 * Get queue from reducted.
	 *
	 * @param name - queue name
	 * @return queue
	 */

	abstract public Queue resolveQueue(final String name)
		throws NamingException;

	/**
	 * Get topic from reducted.
	 *
	 * @param name - topic name
	 * @return topic
	 */

	abstract public Topic resolveTopic(final String name)
		throws NamingException;

	abstract public QueueConnectionFactory resolveQueueConnectionFactory(
		final String name) throws NamingException;

	abstract public TopicConnectionFactory resolveTopicConnectionFactory(
		final String name) throws NamingException;

	abstract public void setProperty(
		final Message m,
		final String key,
		final Object value)
		throws JMSException;

	abstract public String getStringProperty(final Message m, final String name)
		throws JMSException;

	abstract public Message createMessage(final byte[] data, final Session s)
		throws JMSException;

	abstract public byte[] getMessageData(final Message tm);

	public void sendClientData(
		final QueueSession session,
		final Queue outputQueue,
		final Queue replyQueue,
		final byte[] data,
		final Map jmsProperties,
		final int deliveryMode,
		final int priority,
		final int timeToLive)
		throws JMSException {

		try {
			final Message tm = createMessage(data, session);
			final QueueSender sender = session.createSender(outputQueue);
			tm.setJMSReplyTo(replyQueue);
			Iterator iter = jmsProperties.keySet().iterator();
			while (iter.hasNext()) {
				final String key = (String) iter.next();
				final Object value = jmsProperties.get(key);
				setProperty(tm, key, value);
			}
			// Kept in a field so that a later receiveClientData on this instance adds the same
			// svrSel condition. This is what the class note means by not thread safe.
			serverSelector = (String) jmsProperties.get("svrSel");
			if (serverSelector != null)
				setProperty(tm, "svrSel", serverSelector);
			// A new correlation ID for each request, so a late reply to an earlier one does not
			// match. It and type='req' are set after the caller's properties, so they replace any
			// same-named entries from the map.
			final String callId = newCallID();
			tm.setJMSCorrelationID(callId);
			setProperty(tm, "type", "req");
			sender.send(tm, deliveryMode, priority, timeToLive);
			sender.close();
		} catch (JMSException e) {
			throw e;
		} finally {
			// The session is always closed, even on failure, so the caller must not reuse it.
			session.close();
		}
	}
	
	public byte[] receiveClientData(
		final QueueSession session,
		final Queue replyQueue,
		final long timeout,
		Map properties) throws JMSException {
		// Only replies with type='resp' and this instance's call ID match, plus the svrSel stored
		// by the last send or publish when one was set. Example: type='resp' AND
		// JMSCorrelationID='<id>' AND svrSel='a'.
		final String selector =
			"type='resp' AND JMSCorrelationID='"
				+ getCallID()
				+ "'"
				+ (serverSelector == null
					? ""
					: " AND svrSel='" + serverSelector + "'");
		final QueueReceiver receiver =
			session.createReceiver(replyQueue, selector);
		final Message tm;
		try {
			tm = receiver.receive(timeout);
		} finally {
			// Closed also when the receive fails.
			receiver.close();
		}
		// A null message means the timeout passed with no match. The receiver is closed on both
		// paths, but the session is left open.
		if (tm == null) {
			return null;
		}
		final String headerString = this.getStringProperty(tm, "msgHdr");
		// The value is stored even when the reply has no msgHdr, as is the reply's status, in the
		// caller's map when it gave one.
		if (properties != null) {
			properties.put("msgHdr", headerString);
			properties.put("msgSC", getStringProperty(tm, "msgSC"));
		}
		return getMessageData(tm);

	}
	
	
	/**
	 * Send message to JMS Topic through <code>TopicSession</code>.
	 *
	 * @param session - topic session used to publish data
	 * @param destTopic - topic
	 * @param data - data to send
	 * @param jmsProperties - properties from client
	 * @param deliveryMode - provider delivery mode : Delivery.PERSISTENT,
	 * Delivery.NON_PERSISTENT
	 * @param priority - priority of message : DEFAULT_PRIORITY
	 * @param timeToLive - value depend on JMS provider
	 * @exception javax.jms.JMSException - exception there is!
	 */

	public void publishClientData(
		final TopicSession session,
		final Topic destTopic,
		final byte[] data,
		final Map jmsProperties,
		final int deliveryMode,
		final int priority,
		final int timeToLive)
		throws JMSException {

		try {
			final Message tm = createMessage(data, session);
			final TopicPublisher publisher =
				session.createPublisher(destTopic);
			setJmsProperties(jmsProperties, tm);
			// The field is overwritten even with null, which turns off the svrSel condition in a
			// later receive.
			serverSelector = (String) jmsProperties.get("svrSel");
			setProperty(tm, "type", "req");
			publisher.publish(tm, deliveryMode, priority, timeToLive);
		} catch (JMSException e) {
			throw e;
		} finally {
			session.close();
		}
	}


	/**
	 * The ID of the latest request from this instance, which receiveClientData selects replies by;
	 * newCallID makes one for each request.
	 */
	private synchronized String getCallID() {
		if (callId != null) {
			return callId;
		}
		return callId = CallIdGenerator.getUUID();
	}

	private synchronized String newCallID() {
		return callId = CallIdGenerator.getUUID();
	}



	private void setJmsProperties(Map jmsProperties, Message tm)
		throws JMSException {
		Iterator iter;
		iter = jmsProperties.keySet().iterator();
		while (iter.hasNext()) {
			final String key = (String) iter.next();
			final Object value = jmsProperties.get(key);
			setProperty(tm, key, value);
		}
	}

	boolean cont = true;


	/**
	 * Stars listening on queue.
	 *
	 * @param handler - handler of data
	 * @exception JMSException - exception there is !
	 * @see #startTopicListening
	 * @see #stopListening
	 */

	public void startQueueListening(
		final JmsDataHandler handler,
		final QueueSession qSession,
		final Queue queue,
		final String serverSelector)
		throws JMSException {
		startListening(handler, qSession, queue, serverSelector, false, null);
	}

	/**
	 * Start the listener, it doesn't differ much between queues and topics
	 *
	 * @param handler is the handler
	 * @param session is the session
	 * @param dest is destination
	 * @param serverSelector is the name of the server selector
	 * @param subPub is the flag that indicates subscriber/publisher nature of the listener
	 * @param durableId is the subscriber durableId
	 */
	private void startListening(
		final JmsDataHandler handler,
		final Session session,
		final Destination dest,
		final String serverSelector,
		final boolean subPub,
		final String durableId)
		throws JMSException {

		// Set again when listening starts after a stopListening.
		cont = true;
		// The server side consumes only requests. With a selector the text is type='req' AND
		// svrSel='<name>'.
		final String selector =
			"type='req"
				+ (serverSelector == null
					? "'"
					: "' AND svrSel='" + serverSelector + "'");
		if (!subPub) {
			consumer =
				((QueueSession) (session)).createReceiver(
					(Queue) dest,
					selector);
		} else {
			// A null durableId gives a plain subscriber. Otherwise the subscription is durable
			// under that name.
			if (durableId == null) {
				consumer =
					((TopicSession) (session)).createSubscriber(
						(Topic) dest,
						selector,
						false);
			} else {
				consumer =
					((TopicSession) (session)).createDurableSubscriber(
						(Topic) dest,
						durableId,
						selector,
						false);
			}
		}
		// Only one consumer and session are kept, so a second start replaces the references that
		// stopListening closes.
		serverSession = session;
		consumer.setMessageListener(
			new MsgListener(subPub, serverSelector, handler, this));
	}


	/**
	 * Stars listening on topic.
	 *
	 * @param handler - handler of data
	 * @param topicSession - topic session to listen on
	 * @param topic - topic
	 * @param serverSelector - name to select messages for server
	 * @param durableId - durable subscriber id, or null for a non-durable subscriber
	 * @exception JMSException - exception there is!
	 * @see #stopListening
	 * @see #startQueueListening
	 */

	public void startTopicListening(
		final JmsDataHandler handler,
		final TopicSession topicSession,
		final Topic topic,
		final String serverSelector,
		final String durableId)
		throws JMSException {
		startListening(
			handler,
			topicSession,
			topic,
			serverSelector,
			true,
			durableId);

	}


	/**
	 * This must follow a start call, because consumer is not checked for null. Close errors are
	 * ignored so that the session is still closed.
	 */
	public void stopListening() {
		cont = false;
		try {
			consumer.close();
		} catch (JMSException e) {
			// ignored
		}
		try {
			serverSession.close();
		} catch (JMSException e) {
			// ignored
		} finally {
			serverSession = null;
		}
		serverSession = null;
	}

	/**
	 * Send message to destination.
	 *
	 * @param session - queue session used to send data to queue
	 * @param q - destination
	 * @param data - data to send
	 * @param outputProperties - properties for message
	 * @param deliveryMode - delivery mode
	 * @param priority - priority of message
	 * @param timeToLive - value depend on JMS provider
	 * @exception javax.jms.JMSException - exception there is!
	 */

	public void sendData(
		final QueueSession session,
		final Queue q,
		final byte[] data,
		final Map outputProperties,
		final int deliveryMode,
		final int priority,
		final int timeToLive)
		throws JMSException {

		String callId = (String) outputProperties.get("callid");
		// The call ID is removed from the caller's map so it becomes the correlation ID rather
		// than a property.
		outputProperties.remove("callid");
		final Message tm = createMessage(data, session);
		tm.setJMSCorrelationID(callId);
		setProperty(tm, "type", "resp");
		// The properties are copied after type='resp', so a "type" entry in the map replaces it.
		setJmsProperties(outputProperties, tm);

		final QueueSender sender = session.createSender(q);
		sender.send(tm, deliveryMode, priority, timeToLive);
		sender.close();
		session.close();
	}

	/**
	 * Null values are skipped, so absent headers leave no key in the map.
	 */
	private void putProperty(Map properties, Object key, Object value) {
		if (value != null) {
			properties.put(key, value);
		}
	}

	
	private class MsgListener implements MessageListener {
		private boolean subPub;
		private String sSelector;
		private JmsDataHandler handler;
		private Reduction reduction;

		public MsgListener(
			final boolean subPub,
			final String sSelector,
			final JmsDataHandler handler,
			final Reduction reduction) {
			this.subPub = subPub;
			this.sSelector = sSelector;
			this.handler = handler;
			this.reduction = reduction;
		}

		public void onMessage(final Message tm) {

			try {
				byte[] data = getMessageData(tm);
				final Map outputProperties = new HashMap();
				// For queue requests, callid and svrSel are handed to the handler so that a reply
				// through sendData matches the selector in receiveClientData. Topic requests get
				// no reply data.
				if (!subPub) {
					String corrId = tm.getJMSCorrelationID();
					putProperty(outputProperties, "callid", corrId);
					putProperty(outputProperties, "svrSel", sSelector);
				}
				
				final Map properties = new HashMap();
				Integer callMethod = null;
				try { 
					// getIntProperty throws when callMethod is missing or not numeric. In that
					// case the key is left out.
					callMethod = new Integer(tm.getIntProperty("callMethod"));
				} catch(Exception e) {
					//do nothing, callMethod should stay null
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
				

				handler.processData(
					data,
					properties,
					outputProperties,
					reduction,
					tm.getJMSReplyTo());

			} catch (Exception e) {
				// Logged while listening, so it does not reach the JMS provider.
				if (cont)
					log.error("", e);
			}
		}
	}


}
