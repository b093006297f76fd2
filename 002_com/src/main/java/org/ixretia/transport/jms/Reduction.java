package org.ixretia.transport.jms;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * <p>
 * Reduction provides abstraction above JNDI and forms an interface to JMS provider.
 * </p>
 * 
 */
public interface Reduction {

   /**
    * This method is called first time, when the reduction
    * is being initialized. It is initialized with properties used during JNDI initialization.
    * 
    * @param props      properties used for initialization of JNDI communication
    * 
    * @throws NamingException any error regarding JNDI initialization that
    * can prevent successfull initialization of JNDI reduction  
    */
   void startResolving(Map props) throws NamingException;
   
   /**
    * This method clear all allocated resources.
    * 
    * @throws NamingException any error regarding JNDI that
    * can prevent releasing of the resources
    */
   void stopResolving() throws NamingException;
 
   /**
    * Checks the JNDI reduction. Method is called after {@link #startResolving(Map props)}
    * and must return <code>true</code> when startResolving was successfull.  
    * Otherwise return <code>false</code>   
    */
   boolean check();

   /**
    * Resolves a queue stored in JNDI to the JMS Queue object.
    * @param name JNDI name of the Queue
    * @return JMS Queue object
    * @throws javax.naming.NamingException when name could't be resolved
    */
   Queue resolveQueue(String name) throws NamingException;
   
   /**
    * Resolves a topic stored in JNDI to the JMS Topic object.
    * @param name JNDI name of the Topic
    * @return JMS Topic object
    * @throws javax.naming.NamingException when name could't be resolved
    */
   Topic resolveTopic (String name) throws NamingException;

   /**
    * Resolves a conection factory stored in JNDI to the JMS QueueConnectionFactory object.
    * @param name JNDI name of the QueueConnectionFactory
    * @return JMS QueueConnectionFactory object
    * @throws javax.naming.NamingException when name could't be resolved
    */
   QueueConnectionFactory resolveQueueConnectionFactory(String name) throws NamingException;

   /**
    * Resolves a connection factory stored in JNDI to the JMS TopicConnectionFactory object.
    * @param name JNDI name of the TopicConnectionFactory
    * @return JMS TopicConnectionFactory object
    * @throws javax.naming.NamingException when name could't be resolved
    */
   TopicConnectionFactory resolveTopicConnectionFactory(String name)
         throws NamingException;

   /**
    * Adds additional JMS properties to the JMS message <code>msg</code>,
    * sets the default {@link JmsConstants#MSG_TYPE} to the {@link JmsConstants#TYPE_REQUEST} value, 
    * and sends threw the <code>session</code> to the queue <code>queue</code>. 
    * If reply is needed use
    * <code>replyQueue</code>, else set it to NULL and disable reply by setting <code>msg</code> property callid 
    * to <code>null</code>or <code>""</code>
   * @param session        Queue session.
   * @param queue          Destination queue.
   * @param replyQueue	   Reply queue. Null if no reply needed in this call.
   * @param data	       Byte content of the message.
   * @param msg            Properties, unspecified members of the map are set to default by method.
   * Property <code>callid</code> must not be null when reply need. 
   * @param deliveryMode   Delivery mode, one of {@link javax.jms.DeliveryMode#NON_PERSISTENT} or {@link javax.jms.DeliveryMode#PERSISTENT}
   * @param priority       Priority 0-9
   * @param timeToLive     Time To Live (absolutely: message will be forgotten after timeToLive miliseconds)
    * @throws javax.jms.JMSException when inner JMS error
    */
   public void sendClientData(
         QueueSession session,
         Queue queue,
         Queue replyQueue,
         byte[] data,
         Map msg,
         int deliveryMode,
         int priority,
         int timeToLive)
         throws JMSException;

   /**
    * Adds additional JMS properties to the JMS message <code>msg</code>
    * sets the default {@link JmsConstants#MSG_TYPE} to the {@link JmsConstants#TYPE_RESPONSE} value 
    * and sends threw the <code>session</code> to the queue <code>queue</code>
    * as the reply to a request started by {@link Reduction#sendClientData}.
    * @param session     Queue session.
    * @param queue       Destination queue. 
    * @param content     Byte content of the message.
    * @param msg         Properties, unspecified (use null to be sure) members of the map are set to default, 
    * property <code>callid</code> must have original value. 
    * @param deliveryMode   Delivery mode, one of {@link javax.jms.DeliveryMode#NON_PERSISTENT} or {@link javax.jms.DeliveryMode#PERSISTENT}
    * @param priority       Priority 0-9
    * @param ttl            Time To Live (absolutely: message will be forgotten after timeToLive miliseconds)
    * @throws javax.jms.JMSException when inner JMS error
    *
    */
   public void sendData(
         QueueSession session,
         Queue queue,
         byte[] content,
         Map msg,
         int deliveryMode,
         int priority,
         int ttl)
         throws JMSException;

   /**
    * Adds additional JMS properties to the topic JMS message <code>msg</code>,
    * sets the default {@link JmsConstants#MSG_TYPE} to the {@link JmsConstants#TYPE_REQUEST} value, 
    * and publishes threw the <code>session</code> to the topic <code>topic</code>. 
   * @param session        Publisher TopicSession.
   * @param topic          Destination Topic. 
   * @param data	       Byte content of the message.
   * @param msg            Properties, unspecified members of the map are set to default by method.
   * @param deliveryMode   Delivery mode, one of {@link javax.jms.DeliveryMode#NON_PERSISTENT} or {@link javax.jms.DeliveryMode#PERSISTENT}
   * @param priority       Priority 0-9
   * @param timeToLive     Time To Live (absolutely: message will be forgotten after timeToLive miliseconds)
    * @throws javax.jms.JMSException when inner JMS error
    * @see Reduction#sendClientData
    */
   public void publishClientData(
         TopicSession session,
         Topic topic,
         byte[] data,
         Map msg,
         int deliveryMode,
         int priority,
         int timeToLive)
         throws JMSException;

   /**
    * Reveices data comming in a response to <code>sendClientData</code> request.
    * @param session     Queue session.
    * @param queue       Destination queue.
    * @param timeout     Time for which Receiver is waiting for data.
    * @param msg         If not NULL, the map will contain all properties of the received message.
    * @return            Byte content of the received message.
    * @throws javax.jms.JMSException when inner JMS error occurs
    * @see Reduction#sendClientData
    */
   public byte[] receiveClientData(
         QueueSession session,
         Queue queue,
         long timeout,
         Map msg)
         throws JMSException;

   /**
    * Starts receiving data from <code>queue</code>. Calls dataHandler interface's processData method, which can call
    * sendData method of the reduction to response back. 
    * @param dataHandler Callback interface for processing data.
    * @param session  QueueSession.
    * @param queue    Destination queue.
    * @param messageSelector Only messages matching this selector are received. Set null if it's not important.
    * @throws javax.jms.JMSException when inner JMS error
    */
   public void startQueueListening(
         JmsDataHandler dataHandler,
         QueueSession session,
         Queue queue,
         String messageSelector)
         throws JMSException;
   
   /**
    * Starts receiving data published to <code>topic</code>. Calls dataHandler interface's processData method. 
    * @param dataHandler Callback interface for processing data.
    * @param session  TopicSession.
    * @param topic    Destination topic.
    * @param messageSelector Only messages matching this selector are received. Set null if it's not important.
    * @param durableID For durable subscriber.
    * @throws javax.jms.JMSException when inner JMS error
    */
   public void startTopicListening(
         JmsDataHandler dataHandler,
         TopicSession session,
         Topic topic,
         String messageSelector,
         String durableID)
         throws JMSException;

   /**
    * Stop the actual listening
    */
   public void stopListening();
      
}
