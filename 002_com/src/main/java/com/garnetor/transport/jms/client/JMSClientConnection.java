package com.garnetor.transport.jms.client;

import com.garnetor.transport.jms.JmsUri;

import java.io.IOException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.jms.JMSConfig;
import org.ixretia.transport.jms.Reduction;

/** 
 *  The JMSClientConnection represents client side view of client/server 
 *  communication connection. It has associated JMSInputMessage and 
 *  JMSOutputMessage representing response and request message at once.
 */

public class JMSClientConnection implements ClientConnection {
    
    /** Input message. */ 
    private InputMessage inputMessage = null;
    
    /** Output message. */ 
    private OutputMessage outputMessage = null;
    
    private JmsUri uri = null;
    
    private TransportMethod method;
    
    private long timeout = -1;
    
    public JMSClientConnection(ConnectionFactory cFactory, Destination dest,
                               Destination replyDest,
                               TransportMethod method, JmsUri uri, 
                               boolean subPub,
                               JMSConfig jmsCfg,
                               Reduction reduction)
        throws IOException {
        // Only DELETE, PUT, GET and POST are accepted. Any other method fails here, before any
        // field is set or any connection is opened.
        if (method != TransportMethod.DELETE &&
            method != TransportMethod.PUT &&
            method != TransportMethod.GET &&
            method != TransportMethod.POST) {
            throw new IOException("Method " + method + 
                                  " isn't supported by JMS transport");
        }    
        this.method = method;
        this.uri = uri;
        Connection connection = null;
        String password = null;
        String username = null;
        if (jmsCfg != null) {
            username = jmsCfg.getUsername();
            password = jmsCfg.getPassword();
            // An empty user name is treated as absent, so the factory's no-argument create method
            // is used and the input message receives null rather than "".
            if (username != null && username.equals("")) {
                username = null;
            }
        } 
    
        try {
            // subPub picks topic or queue mode. The factory must implement the matching interface,
            // or the cast throws ClassCastException, which is not turned into an IOException.
            if (!subPub) {
                if (username == null || username.equals("")) {
                    connection = ((QueueConnectionFactory)cFactory).
                        createQueueConnection();
                } else {
                    connection = ((QueueConnectionFactory)cFactory).
                        createQueueConnection(username, password);
                }
            } else {
                if (username == null || username.equals("")) {
                    connection = ((TopicConnectionFactory)cFactory).
                        createTopicConnection();
                } else {
                    connection = ((TopicConnectionFactory)cFactory).
                        createTopicConnection(username, password);
                }
            }
        } catch (JMSException e) {
            throw new IOException("Cannot create queue connection: " + 
                                  e.toString());
        }
        // In publish mode nothing is received, so the input message only waits for a status. In
        // queue mode it gets the factory, the reply destination and the credentials, and opens its
        // own connection later to receive the reply.
        if (subPub) {
            inputMessage = new JMSInputMessage(); 
        } else {
            // The timeout passed here is -1: the configured one, unless setTimeout gives one.
            inputMessage = new JMSInputMessage(cFactory, timeout, replyDest, 
                                               jmsCfg, reduction, username, 
                                               password, uri);
        }
        // Only in publish mode does the output message hold the input message, so that closing the
        // output message can report 202 or 500 to it.
        if (subPub) {
            outputMessage = new JMSOutputMessage(connection, uri, 
                                                 dest, replyDest, 
                                                 subPub, jmsCfg,
                                                 reduction, method,
                                                 (JMSInputMessage)
                                                 inputMessage); 
        } else {                                              
            outputMessage = new JMSOutputMessage(connection, uri, 
                                                 dest, replyDest, 
                                                 subPub, jmsCfg,
                                                 reduction, method,
                                                 null); 
        }
        
        // A GET request is sent at once with its empty buffered body. Other methods are sent when
        // the output message is closed.
        if (method == TransportMethod.GET) {
            ((JMSOutputMessage) outputMessage).send();
        } 
    }

    /**
     * Returns the input message. 
     *
     * @return the input message.
     */
    public InputMessage getInputMessage(){
        return inputMessage;
    }

    /**
     * Sets the new input message.
     *
     * @param inputMessage new input message.
     */
    public void setInputMessage(InputMessage inputMessage){
        this.inputMessage = inputMessage;
    }


    /**
     * Returns the output message. 
     *
     * @return the output message.
     */
    public OutputMessage getOutputMessage(){
        return outputMessage;
    }

    /**
     * Sets the new output message.
     *
     * @param outputMessage new output message.
     */
    public void setOutputMessage(OutputMessage outputMessage){
        this.outputMessage = outputMessage;
    }
    
    /**
     * Gets the request method.
     * 
     * @return the request method.
     */    
    public TransportMethod getMethod(){
        return method;      
    }
    
    /**
     * Gets the URI associated with this Message.
     *
     * @return the URI
     */
    public URI getURI(){
        return uri;      
    }
    
    /**
     * Does nothing; the connection is fully set up by the constructor.
     *
     * @param method request method
     *
     * @exception IOException
     */
    void init(TransportMethod method) throws  IOException {
    }

    /**
     * Bounds the wait for the reply, in milliseconds, in place of the configured client timeout;
     * the input message takes it if its reply is not yet being received.
     */
    public void setTimeout(int time) {
       timeout = time;
       if (inputMessage instanceof JMSInputMessage) {
           ((JMSInputMessage) inputMessage).setTimeout(time);
       }
    }
}
