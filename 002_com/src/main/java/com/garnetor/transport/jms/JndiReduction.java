/*
 * Implements the Reduction contract for JMS on top of JNDI: startResolving opens an
 * InitialContext, the resolve methods look up queues, topics and connection factories in it, and
 * stopResolving closes it. Client requests go out as a BytesMessage whose body is an int length
 * followed by the data, marked type=req; sendClientData also gives each request a fresh
 * correlation ID, and receiveClientData waits for the type=resp message carrying that ID. On the
 * server side, startQueueListening or startTopicListening registers a MsgListener that unpacks
 * each request and passes it to a JmsDataHandler, whose replies can go through sendData. callId
 * and serverSelector link a send to the following receive, and mc, serverSession and cont link a
 * start to the following stopListening.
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

/**
 * <code>JndiReduction</code> implements the <code>Reduction</code>
 * using the JNDI lookup mechanism and a default implementation of
 * resource acquisition.
 */
public class JndiReduction
    implements Reduction
{
    //////////
    // Fields
    //////////
    private InitialContext context;
    /**
     * Server selector of the latest send or publish; receiveClientData adds it to its selector, so
     * that only replies carrying the same svrSel match.
     */
    private String serverSelector;
    
    private String callId;
    
    /**
     * The correlation ID of the latest request sent through this instance; sendClientData makes a
     * new one for each request. Synchronized so that concurrent first calls cannot produce two IDs.
     */
    public synchronized String getCallID(){
        // If no request has been sent yet, a new ID is made here, and a receive then waits for an
        // ID that no request from this instance carried.
        if(callId != null) return callId;
        return callId =  CallIdGenerator.getUUID();
    }
    
    private synchronized String newCallID(){
        return callId =  CallIdGenerator.getUUID();
    }
    
    /**
     * Session of the current listener, kept so stopListening can close it.
     */
    private Session serverSession;
    
    private Category log = Category.getCategory("com.garnetor.transport.jms.JndiReduction");
    
    /**
     * Quotes a value for use inside a string literal of a JMS message selector.
     */
    private static String escapeSelectorLiteral(String value){
        // Single quotes are doubled, as selector string literals require; e.g. a'b becomes a''b,
        // so the value cannot end the literal early.
        return value.replace("'", "''");
    }
    
    /**
     * Reads the length-prefixed data block from the message body.
     */
    private static byte[] readData(BytesMessage tm) throws JMSException {
        // The length comes first in the body, written with writeInt by the send methods; a
        // negative value is refused.
        int dataLen = tm.readInt();
        if(dataLen < 0) throw new JMSException("Invalid data length: " + dataLen);
        // Capacity is capped at 8192 so that a large declared length does not allocate up front;
        // the stream grows as data is written.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(dataLen, 8192));
        byte[] buf = new byte[8192];
        int remaining = dataLen;
        while(remaining > 0){
            // Reads at most 8192 bytes per pass, so a declared 20000 takes passes of 8192, 8192
            // and 3616. readBytes returns -1 at the end of the body, so a body shorter than
            // declared throws instead of looping forever.
            int n = tm.readBytes(buf, Math.min(buf.length, remaining));
            if(n <= 0) throw new JMSException("Message data is shorter than its declared length");
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    //////////////////////
    // Reduction methods
    //////////////////////
    
    @Override
    public void startResolving( Map properties)
         throws NamingException
    {
        // A null map gives a context from the default environment; otherwise the map is copied
        // into the Hashtable that InitialContext takes as its environment.
        if(properties != null)context = new InitialContext(new Hashtable( properties ));
        else context = new InitialContext();
    }
    
    @Override
    public void stopResolving()
        throws NamingException
    {
        // Must follow startResolving; after it, the resolve methods have no context until
        // startResolving runs again.
        context.close();
        context = null;
    }
    
    @Override
    public boolean check(){
        return true;
    }
    
    @Override
    public Queue resolveQueue( String name )
         throws NamingException
    {
        // Uses the context opened by startResolving, which must have run first; the other resolve
        // methods share this precondition.
        Object obj = context.lookup( name );
        
        // narrow down using RMI Portable Remote Object
        return (Queue) PortableRemoteObject.narrow( obj, Queue.class );
    }
    
    @Override
    public Topic resolveTopic(String name)
         throws NamingException
    {
        Object obj = context.lookup( name );
        
        // narrow down using RMI Portable Remote Object
        return (Topic) PortableRemoteObject.narrow(obj, Topic.class);
    }
    
    @Override
    public QueueConnectionFactory resolveQueueConnectionFactory( String name )
         throws NamingException
    {
        Object obj = context.lookup( name );
        
        // narrow down using RMI Portable Remote Object
        return (QueueConnectionFactory) PortableRemoteObject.narrow( obj, QueueConnectionFactory.class );
    }
    
    @Override
    public TopicConnectionFactory resolveTopicConnectionFactory( String name )
         throws NamingException
    {
        Object obj = context.lookup( name );
        
        // narrow down using RMI Portable Remote Object
        return (TopicConnectionFactory) PortableRemoteObject.narrow(obj, TopicConnectionFactory.class);
    }
    
    /**
     * Sends a request to the queue; the session is closed afterwards.
     */
    @Override
    public void sendClientData( QueueSession session,  Queue queue, Queue replyQueue,byte[] data,  Map outputProperties, int deliveryMode, int priority, int timeToLive)
        throws JMSException
    {
        try{
            // outputProperties must not be null, as it is iterated below; only Integer and String
            // values become message properties, and others are skipped.
            BytesMessage tm = session.createBytesMessage();       
            QueueSender sender = session.createSender( queue );
            
            // The reply queue travels in JMSReplyTo, and the server's listener hands it to the
            // handler as the destination for the response.
            tm.setJMSReplyTo( replyQueue );
            tm.writeInt(data.length);
            tm.writeBytes(data);
            Iterator iter = outputProperties.keySet().iterator();
            while(iter.hasNext()){
                String key = (String) iter.next();
                Object value = outputProperties.get(key);
                if(value instanceof Integer){
                    tm.setIntProperty(key, ((Integer) value).intValue());
                }
                
                if(value instanceof String){
                    tm.setStringProperty(key, (String) value);
                }
            }
        
            // Stored for the selector of the following receiveClientData on this instance.
            serverSelector = (String) outputProperties.get("svrSel");
            if(serverSelector != null) {         
                tm.setStringProperty("svrSel", serverSelector);
            }
            
            // A new ID for each request, so a late reply to an earlier one does not match.
            String callId = newCallID();
            tm.setJMSCorrelationID(callId);
            tm.setStringProperty("type", "req");
   
            sender.send(tm, deliveryMode, priority, timeToLive);
     
	} catch(JMSException e){
            throw e;
        } finally {
            // Closing in finally means the session is closed after this call even on failure, so
            // the reply has to be received on another session.
            session.close();
	}		
    }    
    
    /**
     * Receives the response for this call; returns null on timeout.
     */
    @Override
    public byte[] receiveClientData( QueueSession session,Queue queue, long timeout, Map messageProperties)
        throws JMSException
    {
        
        // With call ID abc and server selector s1, this gives type='resp' AND
        // JMSCorrelationID='abc' AND svrSel='s1'; without a server selector, the last clause is
        // left out.
        String selector = "type='resp' AND JMSCorrelationID='" + getCallID() + "'" +
            (serverSelector == null ? "" : (" AND svrSel='" + escapeSelectorLiteral(serverSelector) + "'"));
        QueueReceiver r = session.createReceiver( queue, selector) ;
        
        // JMS treats a zero timeout as waiting with no limit; the cast assumes the reply is a
        // BytesMessage. Unlike the send methods, this one leaves the session open.
        BytesMessage tm = (BytesMessage)r.receive( timeout );           
        if( tm == null ){ 
            log.error("JMS client transport expired");
            return null;
        }		
        
        String headerString = null;

        headerString = tm.getStringProperty("msgHdr");
    
        // Header and status code are copied only when they are present and the caller supplied a
        // map.
        if(headerString != null && messageProperties != null)
            messageProperties.put("msgHdr", headerString);
        
        String statusCode = null;
        // An error reading msgSC is treated like an absent status code.
        try{
            statusCode = tm.getStringProperty("msgSC");
        }
        catch (JMSException e){
            statusCode = null;
        }
        
        if(statusCode != null && messageProperties != null) messageProperties.put("msgSC", statusCode);
                    
        return readData(tm);
    }				
    
    
    /**
     * Publishes a request to the topic; the session is closed afterwards.
     */
    @Override
    public void publishClientData( TopicSession session, Topic topic,byte[] data, Map outputProperties, int deliveryMode, int priority, int timeToLive) 
        throws JMSException
    {
        try{
            // Unlike sendClientData, no reply-to destination or correlation ID is set here.
            BytesMessage tm = session.createBytesMessage();       
            TopicPublisher publisher = session.createPublisher( topic );

            tm.writeInt(data.length);
            tm.writeBytes(data);
            
            setJmsProperties(outputProperties, tm);
            
            // Only recorded here; svrSel reaches the message through setJmsProperties, and only
            // when the map holds it as a String.
            serverSelector = (String) outputProperties.get("svrSel");
            tm.setStringProperty("type", "req");
   
            publisher.publish(tm, deliveryMode, priority, timeToLive);
    
        } catch(JMSException e){
            throw e;
        } finally {
            session.close();
        }
    }    
    
    /** 
     * <code>setJmsProperties</code> method
     *
     * @param jmsProperties Map of jmsproperties
     * @param tm JMS Message
     * @throws JMSException ...
     */
    private void setJmsProperties(Map jmsProperties, Message tm) throws JMSException {
        // Only Integer and String values are copied; values of other types and nulls are skipped
        // without notice.
        Iterator iter = jmsProperties.keySet().iterator();
        while(iter.hasNext()){
            String key = (String) iter.next();
            Object value = jmsProperties.get(key);
            if(value instanceof Integer){
                tm.setIntProperty(key, ((Integer) value).intValue());
            }
            
            if(value instanceof String){
                tm.setStringProperty(key, (String) value);
            }
        }
                

    }
    
    /**
     * Cleared by stopListening so that listener failures caused by the shutdown are not logged,
     * and set again when listening starts.
     */
    boolean cont = true;

    @Override
    public void startQueueListening( JmsDataHandler h, QueueSession session, Queue queue, String serverSelector)
        throws JMSException
    {
        startListening(h, session, queue, serverSelector, false, null);
    }

    /**
     * <code>startListening</code> method
     *
     * @param h JmsDataHandler
     * @param session Session
     * @param dest Destination 
     * @param serverSelector String
     * @param sp true for a topic, false for a queue
     * @param durableId durable subscription id, or null
     * @exception JMSException ...
     */
    private void startListening(JmsDataHandler h, Session session, Destination dest,String serverSelector ,boolean sp, String durableId) 
        throws JMSException
    {
        // E.g. server selector s1 gives type='req' AND svrSel='s1', and none gives type='req';
        // responses are marked type=resp, so they never match this selector.
        String selector = "type='req" + (serverSelector == null ? "'" : ("' AND svrSel='" + escapeSelectorLiteral(serverSelector) + "'"));
        // Set again so that failures are logged for the new listener after an earlier
        // stopListening.
        cont = true;
        if(!sp){
            mc = ((QueueSession) session).createReceiver( (Queue) dest , selector);
        }
        else{
			// Without a durable id the subscriber is non-durable; with one, a durable subscription
			// is created under that name. noLocal is false in both cases, so messages published on
			// the same connection are delivered too.
			if (durableId == null)
            	mc = ((TopicSession) session).createSubscriber( (Topic) dest , selector, false);
			else
				mc = ((TopicSession) session).createDurableSubscriber( (Topic) dest , durableId, selector, false);
        }

        // Only the latest listener is tracked: a second start overwrites mc and serverSession, and
        // stopListening closes only those.
        serverSession = session;

        // The listener gets this instance as the Reduction, and it passes that on to the handler
        // together with each request.
        mc.setMessageListener( new MsgListener(sp, serverSelector, h, this) );
    }

    private MessageConsumer mc;

    @Override
    public void startTopicListening(JmsDataHandler h, TopicSession session,Topic topic, String serverSelector, String durableId)
        throws JMSException
    {
		startListening(h, session, topic, serverSelector, true, durableId);
    }
    
    @Override
    public void stopListening()
    {
        // Cleared before closing so that exceptions caused by the shutdown inside onMessage are
        // not logged. An earlier start call is required, since mc is used without a null check;
        // close failures are ignored.
        cont = false;
        try{
            mc.close();
        }
        catch(JMSException e){
        }
        try{
            serverSession.close();
        }
        catch(JMSException e){
        }
        finally{
            serverSession = null;
        }
        serverSession = null;
    }
    
    /** 
     * <code>MsgListener</code> passes incoming requests to the data handler.
     *
     */
    public class MsgListener implements MessageListener{
        private boolean subPub;
        private String sSelector;
        private JmsDataHandler h;
        private Reduction reduction;

        /**
         * <code>onMessage</code> method
         *
         * @param message Message
         */
        public void onMessage( Message message)
        {
            try{
                // The cast and readData assume the body was written by the send methods: an int
                // length, then the bytes.
                BytesMessage tm = (BytesMessage) message;
                byte[] data = readData(tm);
                Map outputProperties = new HashMap();
                // Only queue requests put callid and svrSel into outputProperties; sendData takes
                // callid from there as the reply's correlation ID, so replies to topic requests
                // carry none.
                if(!subPub){
                    String corrId = tm.getJMSCorrelationID();
                    
                    putProperty(outputProperties, "callid", corrId);
                    putProperty(outputProperties, "svrSel", sSelector);                
                }
               
                Map properties = new HashMap();

		
                Integer callMethod = null;

                // getIntProperty fails when callMethod is absent or not convertible; the exception
                // is swallowed and the key is then left out.
                try{
                    callMethod = new Integer(tm.getIntProperty("callMethod"));
                }
                catch(Exception e){
                }
                putProperty(properties, "callMethod", callMethod);
    
                // getStringProperty yields null for missing or unreadable properties, and
                // putProperty skips nulls, so properties holds only the headers that arrived.
                putProperty(properties, "msgHdr", getStringProperty(tm, "msgHdr"));
                putProperty(properties, "msgCAddr", getStringProperty(tm, "msgCAddr"));
                putProperty(properties, "msgPort", getStringProperty(tm, "msgPort"));
                putProperty(properties, "msgUserinfo", getStringProperty(tm, "msgUserinfo"));
                putProperty(properties, "msgPath", getStringProperty(tm, "msgPath"));
                putProperty(properties, "msgFrg", getStringProperty(tm, "msgFrg"));
                putProperty(properties, "msgQuery", getStringProperty(tm, "msgQuery"));
                putProperty(properties, "msgReplName", getStringProperty(tm, "msgReplName"));
                putProperty(properties, "msgSC", getStringProperty(tm, "msgSC"));
       
                // The request's JMSReplyTo, set by sendClientData, is passed on as the destination
                // for the reply.
                h.processData(data, properties, outputProperties, reduction, tm.getJMSReplyTo());
                
            }
            catch(Exception e){
                // A failing message is logged and dropped, and it is logged only while listening
                // is active.
                if(cont)
                    log.error("", e);
            }
        }

        /**
         * Creates a new <code>MsgListener</code> instance.
         *
         * @param subPub boolean
         * @param sSelector String
         * @param h JmsDataHandler
         * @param reduction Reduction 
         */
        public MsgListener(boolean subPub,String sSelector, JmsDataHandler h, Reduction reduction) {
            this.subPub = subPub;
            this.sSelector = sSelector;
            this.h = h;
            this.reduction = reduction;
        }
    }

    
    /**
     * Sends a response to the queue; the session is closed afterwards.
     */
    @Override
    public void sendData(QueueSession session, Queue queue, byte[] data, Map outputProperties, int deliveryMode, int priority, int timeToLive) 
        throws JMSException 
    {                
        // callid is removed before the properties are copied so that it is not sent as a message
        // property; if it is missing, the correlation ID is set to null.
        String callId = (String) outputProperties.get("callid");
        outputProperties.remove("callid");
        BytesMessage tm = session.createBytesMessage();
        tm.setJMSCorrelationID(callId);
        tm.setStringProperty("type", "resp");

        setJmsProperties(outputProperties, tm);      
                
        // Same length-prefixed body as the requests, matching what readData expects on the client.
        tm.writeInt(data.length);
        log.debug("data length : " + data.length);
        tm.writeBytes(data);

        QueueSender s = session.createSender(queue);
        s.send(tm, deliveryMode, priority, timeToLive);
        // Closes the caller's session, so that session cannot be used for further sends.
        session.close();
    }     

    /**
     * <code>getStringProperty</code> method
     *
     * @param tm Message
     * @param key String
     * @return String
     */
    private String getStringProperty(Message tm, String key){
        String value = null;
        try{
            value = tm.getStringProperty(key);
        }
        catch(JMSException e){
            value = null;
        }
        return value;
    }
    
    /**
     * <code>putProperty</code> method
     *
     * @param properties Map of properties
     * @param key Object
     * @param value Object
     */
    private void putProperty(Map properties, Object key, Object value) {
        // Null values are dropped, so a key is present only when its value existed.
        if(value != null) properties.put(key, value);
    }

}
