/*
 * Builds the server-side view of one received JMS request from its body bytes and message
 * properties. The input message reads the body, takes its headers from the msgHdr property and its
 * status from the status property. The output message sends the reply to the request's reply
 * destination. The URI and remote address come from properties the client set. The constructor
 * builds all four parts and the getters only return them, so the object does not change after it
 * is made. Delivery mode, priority and time-to-live fall back to constants when the config gives
 * none.
 */
package com.garnetor.transport.jms.server;

import com.garnetor.transport.jms.JmsTransport;
import com.garnetor.transport.jms.JmsUri;
import com.garnetor.transport.jms.JmsUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.RawInputMessage;
import org.garnetor.transport.URI;
import org.garnetor.transport.jms.JMSConfig;
import org.garnetor.transport.server.ServerConnection;
import org.ixretia.transport.jms.JmsConstants;

/**
 * The server side view of one received request: the request as the input message, the reply as
 * the output message, sent to the request's reply destination in a session of its own.
 */
public class JMSServerConnection implements ServerConnection {

    private InputMessage inputMessage;

    private OutputMessage outputMessage;

    private JmsUri uri;

    private String remoteAddress;

    public JMSServerConnection(byte[] data, Map properties, Map outputProperties,
                               JmsTransport.DestConfig destConfig, Connection connection,
                               Destination replyDest, JMSConfig jmsCfg)
        throws JMSException {
        // createHeaders upper-cases every name and gives an empty map when the property is absent,
        // so a request with no headers still answers lookups with null.
        final Map headers = JmsUtils.createHeaders((String) properties.get(JmsConstants.MSG_HDR));
        final String statusCode = (String) properties.get(JmsConstants.MSG_SC);
        inputMessage = new RawInputMessage(new ByteArrayInputStream(data)) {
            public String getStringHeader(String name) {
                // Upper-casing the asked name matches the upper-cased keys, so lookups ignore
                // case: "x-test" finds the entry stored as "X-TEST".
                return (String) headers.get(name.toUpperCase());
            }

            public Set getHeaderNames() {
                return headers.keySet();
            }

            public int getStatusCode() {
                // An absent status property means 200; a non-numeric value throws
                // NumberFormatException here, when the status is read, not while the connection is
                // built.
                return statusCode == null ? 200 : Integer.parseInt(statusCode);
            }
        };

        // A topic session makes JMSServerOutputMessage refuse the reply, as no reply goes over a
        // topic.
        Session session;
        // The cast must match the connection's kind; if subPub is true and the connection is not a
        // TopicConnection, the cast throws ClassCastException.
        if (destConfig.subPub) {
            session = ((TopicConnection) connection).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        } else {
            session = ((QueueConnection) connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        // The same settings and defaults as the client's JMSOutputMessage.
        int priority;
        int timeToLive;
        String deliveryMode = jmsCfg.getDeliveryMode();
        if (deliveryMode == null) {
            deliveryMode = JmsConstants.DEFAULT_DELIVERY_MODE;
        }
        try {
            // Any exception from the config getter, not only a missing value, gives the default
            // priority; time-to-live below is handled the same way.
            priority = jmsCfg.getMessagePriority();
        } catch (Exception e) {
            priority = JmsConstants.DEFAULT_PRIORITY;
        }
        try {
            timeToLive = jmsCfg.getMessageExpiration();
        } catch (Exception e) {
            timeToLive = JmsConstants.DEFAULT_TIME_TO_LIVE;
        }
        // Only a mode equal to the non-persistent constant gives NON_PERSISTENT; every other
        // string, the default included, gives PERSISTENT.
        outputMessage = new JMSServerOutputMessage(destConfig.reduction, session, replyDest, outputProperties,
                deliveryMode.equals(JmsConstants.DELIVERY_MODE_NON_PERSISTENT)
                        ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT,
                priority, timeToLive);

        String port = (String) properties.get(JmsConstants.MSG_CLIENT_URI_PORT);
        // An absent port becomes -1, the value JmsUri holds when no port is given. The URI joins
        // this server's own serverID, destination and factory names with the path, fragment,
        // query, reply name and userinfo that the client sent. The handler therefore sees the
        // client's path under the server's destination names.
        uri = new JmsUri(port == null ? -1 : Integer.parseInt(port),
                         (String) properties.get(JmsConstants.MSG_CLIENT_URI_USERINFO),
                         jmsCfg.getServerID(), destConfig.subPub, destConfig.dest,
                         (String) properties.get(JmsConstants.MSG_CLIENT_URI_REPLY_NAME),
                         destConfig.destFact,
                         (String) properties.get(JmsConstants.MSG_CLIENT_URI_PATH),
                         (String) properties.get(JmsConstants.MSG_CLIENT_URI_FRAGMENT),
                         (String) properties.get(JmsConstants.MSG_CLIENT_URI_QUERY));
        // This is null when the client sent no address property.
        remoteAddress = (String) properties.get(JmsConstants.MSG_CLIENT_ADDRESS);
    }

    public InputMessage getInputMessage() {
        return inputMessage;
    }

    public OutputMessage getOutputMessage() {
        return outputMessage;
    }

    public URI getURI() {
        return uri;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
