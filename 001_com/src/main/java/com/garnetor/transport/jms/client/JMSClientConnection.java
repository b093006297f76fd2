/*
 * Sets up one client exchange over JMS: it accepts only four transport methods, opens a queue or
 * topic connection with the configured credentials when a username is given, and pairs a
 * JMSOutputMessage for the request with a JMSInputMessage for the reply. In queue mode the input
 * message receives the reply itself on replyDest. In topic mode it is a placeholder handed to the
 * output message, and its status comes through subPubInit. A GET request is sent from the
 * constructor, and setTimeout passes a new timeout to the input message.
 */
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

public class JMSClientConnection implements ClientConnection {
    private InputMessage inputMessage = null;
    private OutputMessage outputMessage = null;
    private JmsUri uri = null;
    private long timeout = -1;
    private TransportMethod method;

    public JMSClientConnection(ConnectionFactory cFactory,
                               Destination dest,
                               Destination replyDest,
                               TransportMethod method,
                               JmsUri uri,
                               boolean subPub,
                               JMSConfig jmsCfg,
                               Reduction reduction)
            throws IOException {
        // Any other method fails before a connection is made.
        if ((method == TransportMethod.DELETE)
                || (method == TransportMethod.PUT)
                || (method == TransportMethod.GET)
                || (method == TransportMethod.POST)) {
            this.method = method;
        } else {
            throw new IOException("Method " + method
                                  + " isn't supported by JMS transport");
        }

        this.uri = uri;

        String password = null;
        String username = null;

        // An empty configured username counts as none, so the factory's no-credential create is
        // used and the password is ignored.
        if (jmsCfg != null) {
            username = jmsCfg.getUsername();
            password = jmsCfg.getPassword();

            if (username != null) {
                if (username.equals("")) {
                    username = null;
                }
            }
        }

        Connection connection;

        try {
            // subPub decides the cast, so cFactory must be a TopicConnectionFactory for topics and
            // a QueueConnectionFactory for queues.
            if (subPub) {
                if ((username == null) || username.equals("")) {
                    connection =
                            ((TopicConnectionFactory) cFactory).createTopicConnection();
                } else {
                    connection =
                            ((TopicConnectionFactory) cFactory).createTopicConnection(username,
                                                                                      password);
                }
            } else {
                if ((username == null) || username.equals("")) {
                    connection =
                            ((QueueConnectionFactory) cFactory).createQueueConnection();
                } else {
                    connection =
                            ((QueueConnectionFactory) cFactory).createQueueConnection(username,
                                                                                      password);
                }
            }
        } catch (JMSException e) {
            // The JMS cause is kept only as text in the message.
            throw new IOException("Cannot create queue connection: "
                                  + e.toString());
        }
        // The topic-mode input message opens no connection of its own.
        if (subPub) {
            inputMessage = new JMSInputMessage();
        }
        else {
            // timeout is still -1 here: the configured client timeout, unless setTimeout gives
            // one.
            inputMessage =
                    new JMSInputMessage(cFactory, timeout, replyDest, jmsCfg,
                                        reduction, username, password, uri);
        }
        if (subPub) {
            // Only in topic mode does the output message get the input message.
            outputMessage = new JMSOutputMessage(connection, uri, dest, replyDest, subPub, jmsCfg, reduction, method,  (JMSInputMessage)inputMessage);
        } else {
            outputMessage = new JMSOutputMessage(connection, uri, dest, replyDest, subPub, jmsCfg, reduction, method, null);
        }

        // For GET the request goes out during construction; for the other methods it is left to
        // the caller.
        if (method == TransportMethod.GET) {
            ((JMSOutputMessage) outputMessage).send();
        }
    }

    public InputMessage getInputMessage() {
        return inputMessage;
    }

    public void setInputMessage(InputMessage inputMessage) {
        this.inputMessage = inputMessage;
    }

    public OutputMessage getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(OutputMessage outputMessage) {
        this.outputMessage = outputMessage;
    }

    public TransportMethod getMethod() {
        return method;
    }


    public URI getURI() {
        return uri;
    }

    void init(TransportMethod method) throws IOException {
    }

    /**
     * Bounds the wait for the reply in place of the configured client timeout; the input message
     * takes it if its reply is not yet being received.
     */
    public void setTimeout(int time) {
        // Only a JMSInputMessage receives the value; an input message of another type set through
        // setInputMessage does not.
        timeout = time;
        if (inputMessage instanceof JMSInputMessage) {
            ((JMSInputMessage) inputMessage).setTimeout(time);
        }
    }
}
