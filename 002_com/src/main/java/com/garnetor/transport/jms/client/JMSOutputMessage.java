/*
 * Buffers a client request in memory, the body in a byte array and the headers as name=value
 * strings, and sends it as one JMS message through the reduction: sent to a queue with a reply
 * destination, or published to a topic. getMsgProperties turns the status, method, URI parts,
 * headers, local address, server selector and reply name into message properties. send uses the
 * caller's connection for that single message and runs at most once. close closes the buffer and
 * triggers the send, and in publish mode reports the outcome to the paired input message as status
 * 202 or 500. Headers, status and body must be set before send or close, because both are read at
 * that moment.
 */
package com.garnetor.transport.jms.client;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.JmsUri;
import com.garnetor.transport.jms.JmsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.NamingException;

import org.garnetor.transport.RawOutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.jms.JMSConfig;
import org.ixretia.transport.jms.JmsConstants;
import org.ixretia.transport.jms.Reduction;

/** 
 * The JMSOutputMessage represents client side view of JMS connection
 * outgoing message stream. The request headers as well as body stream 
 * are buffered in this class and sent or published as one JMS message.
 */

public class JMSOutputMessage extends RawOutputMessage {

    /**
     * Used only to report failures to stop or close the connection and to stop resolving, which
     * are logged rather than thrown.
     */
    private static final Category log = 
        Category.getCategory("com.garnetor.transport.jms.client." + 
                             "JMSOutputMessage");
    
    /**
     * Supplied by the caller and closed by send whether it succeeds or fails, so it serves only
     * one message.
     */
    private Connection connection = null;
    
    private Destination dest = null;
    
    /**
     * Entries are "name=value" strings kept in insertion order; a repeated name adds a second
     * entry instead of replacing the first.
     */
    private Vector headers = new Vector();
    
    private boolean subPub = false;
    
    /**
     * -1 means no status was set, and then no msgSC property is sent.
     */
    private int statusCode = -1;
    
    private Reduction reduction;
    
    private JMSConfig jmsConfig;

    private JmsUri jmsUri;

    private TransportMethod method;
    
    /**
     * Non-null only in publish mode, as JMSClientConnection passes it; in queue mode close reports
     * nothing.
     */
    private JMSInputMessage inputMessage;
    
    private Destination replyDest;
    
    /**
     * Set once the message is out, so it goes out at most once. A send that failed has closed the
     * connection, so trying again fails too and is reported as a failure.
     */
    private boolean isSent = false;
    
    /**
     * Guards close so the buffer close and the send run once; it is set before send is called, so
     * the close that send makes in publish mode returns at once.
     */
    private boolean closed = false;
    
    public JMSOutputMessage(Connection con, JmsUri uri, Destination dest,
                     Destination replyDest,
                     boolean subPub, JMSConfig jmsCfg, 
                     Reduction reduction, TransportMethod method,
                     JMSInputMessage inputMessage)
        throws IOException {
        // send takes the body with toByteArray and fails if the wrapped stream is not this buffer
        // type.
        super(new ByteArrayOutputStream());
        this.connection = con;
        this.dest = dest;
        this.replyDest = replyDest;
        this.subPub = subPub;
        this.jmsConfig = jmsCfg;
        this.reduction = reduction;
        this.jmsUri = uri;
        this.method = method;
        this.inputMessage = inputMessage;
    }

    public void setContentType(String type) {
        setStringHeader("content-type", type);
    }

    /**
     * Each property is added only when its value exists: with port 8080 msgPort is 8080, while a
     * port of -1 leaves the key out; the method goes in as its numeric value.
     */
    protected Map getMsgProperties(URI uri)
        throws IOException {
        HashMap retVal = new HashMap();
        String value;
        int port;
        if (statusCode != -1) {
            retVal.put("msgSC", new Integer(statusCode));
        }
        if (method != null) {
            retVal.put("callMethod", new Integer(method.value()));
        }
        value = uri.getUserinfo(); 
        if (value != null) { 
            retVal.put("msgUserinfo", value);
        }
        port = uri.getPort();
        if (port != -1) {
            retVal.put("msgPort", new Integer(port));
        }
        value = uri.getPath();
        if (value != null) {
            retVal.put("msgPath", value);
        }
        value = uri.getFragment();
        if (value != null) {
            retVal.put("msgFrg", value);
        } 
        value = uri.getQuery();
        if (value != null) {
            retVal.put("msgQuery", value);
        }
        // Built from the headers present when send runs; headers set afterwards never go out.
        value = JmsUtils.createHeaderString(headers);
        if (value != null) {
            retVal.put("msgHdr", value);
        }
        value = createClientAddress();
        if (value != null) {
            retVal.put("msgCAddr", value);
        }
        value = jmsUri.getServerSelector();
        if (value != null) {
            retVal.put("svrSel", value);
        }
        value = jmsUri.getReplyToName();
        if (value != null) {
            retVal.put("msgReplName", value);
        }
        return retVal;
    }
    
    /**
     * Any exception falls back to "", which is not null, so msgCAddr is still set.
     */
    protected String createClientAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Uses the connection for a single message. It starts the connection, opens a session, sends
     * or publishes the buffered body, then stops and closes the connection; a step that fails
     * closes the connection, and with it the session.
     */
    public void send() throws IOException {
        if (isSent) {
            return;
        }
        try {
            try {
                connection.start();
            } catch (JMSException e) {
                throw new IOException("The connection cannot start " + 
                                      e.toString());
            }
            Session session = null;
            try {
                // Non-transacted session.
                if (!subPub) {
                    session = ((QueueConnection)connection).
                        createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                } else {
                    session = ((TopicConnection)connection).
                        createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                } 
            } catch (JMSException e) {
                throw new IOException("Cannot create session " + 
                                      e.toString());
            }
            // A failure here goes to the outer catch, which closes the connection, as it does for
            // every step.
            OutputStream os = getWrappedStream();
            if (os == null) {
                throw new IOException("the output stream is null");
            }
            if (!(os instanceof ByteArrayOutputStream)) {
                throw new IOException("The stream is not instance of " +
                                      "ByteArrayOutputStream"); 
            }
            ByteArrayOutputStream bos = (ByteArrayOutputStream) os;
            int priority = JmsConstants.DEFAULT_PRIORITY;
            int timeToLive = JmsConstants.DEFAULT_TIME_TO_LIVE;
            // Without a configuration the message is non-persistent with the default priority and
            // expiration.
            String deliveryMode = "non-persistent";
            if (jmsConfig != null) {
                deliveryMode = jmsConfig.getDeliveryMode();
                // A configuration that gives no delivery mode still yields non-persistent.
                if (deliveryMode == null) {
                    deliveryMode = "non-persistent";
                }
                // An exception from either getter falls back to the default for that value only.
                try {
                    priority = jmsConfig.getMessagePriority();
                } catch (Exception e) {
                    priority = JmsConstants.DEFAULT_PRIORITY;
                }
                try {
                    timeToLive = jmsConfig.getMessageExpiration();
                } catch (Exception e) {
                    timeToLive = JmsConstants.DEFAULT_TIME_TO_LIVE;
                }
            }
            try {
                if (!subPub) {
                    // Any string other than exactly "non-persistent" gives persistent, for example
                    // "Non-Persistent".
                    reduction.sendClientData((QueueSession)session, (Queue)dest,
                                             (Queue)replyDest, bos.toByteArray(),
                                             getMsgProperties(jmsUri),
                                             deliveryMode.equals
                                             ("non-persistent")
                                             ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT,
                                             priority,
                                             timeToLive);
                } else {
                    reduction.publishClientData((TopicSession)session,
                                                (Topic)dest, bos.toByteArray(),
                                                getMsgProperties(jmsUri), 
                                                deliveryMode.equals
                                                ("non-persistent")
                                                ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT,
                                                priority,
                                                timeToLive);
                }
            } catch (JMSException e) {
                throw new IOException("Cannot send/publish data " + 
                                      e.toString());
            }
        } catch (IOException e) {
            // The original IOException is thrown on after closing, and isSent stays false.
            try {
                connection.close();
            } catch (JMSException ce) {
                log.debug("Cannot close connection ", ce);
            }
            throw e;
        }
        // Set only after a successful send, before stop and close, whose failures are only logged.
        isSent = true;
        try {
             connection.stop();
        } catch (JMSException e) {
            log.debug("Cannot stop connection ", e);
        }
        try {
              connection.close();
              // In publish mode this runs close(), which reports 202 to the input message. When
              // close() itself called send, the nested close() returns at once.
              if (subPub) {
                  close();
              }
        } catch (JMSException e) {
              log.debug("Cannot close connection ", e);
        }      
    }

    /**
     * Sets a <code>String</code> header given its name and valus string. 
     *
     * @param name the name of the header.
     * @param value the value of the header
     */
    public void setStringHeader(String name, String value) {
        // For example setStringHeader("content-type", "text/xml") stores "content-type=text/xml";
        // setContentType goes through here.
        headers.add(name + "=" + value);
    }

    /**
     * Sets the status code for the response. 
     *
     * @param sc status code
     */
    public void setStatusCode(int sc) {
        // Takes effect only if called before send, since getMsgProperties reads it then.
        statusCode = sc;
    }
    
    /**
     * For a GET the constructor of JMSClientConnection has already sent, so here send returns at
     * once and only the 202 report remains.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        getWrappedStream().close();
        try {
            send();
        } catch (IOException e) {
            // A failed send reports 500, which ends the polling in the input message's
            // waitUntilMsg, and the exception still reaches the caller.
            if (inputMessage != null)
                inputMessage.subPubInit(500);
            stopReductionResolving();
            throw e;
        }       
        if (inputMessage != null)
            inputMessage.subPubInit(202);
        stopReductionResolving();
    }

    /**
     * Acts only in publish mode; in queue mode JMSInputMessage.close stops the reduction's
     * resolving instead.
     */
    private void stopReductionResolving() {
        if (subPub) {
            try {
                reduction.stopResolving();
            } catch (NamingException e) {
                log.error("calling of stopResolving() method on reduction "+
                          "failed", e);
            }    
        }
    }
}
