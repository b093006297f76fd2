/*
 * Collects a server's response body in an in-memory byte buffer, along with headers and an
 * optional status code, and hands it to a Reduction to send back over a JMS queue. Headers build
 * up as "name=value" strings and become a "msgHdr" property only when send() runs. A status code
 * goes in "msgSC" only after setStatusCode has been called. send() delivers the buffer and then
 * closes and clears the session, so a later close() does nothing.
 */
package com.garnetor.transport.jms.server;

import com.garnetor.transport.jms.JmsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.garnetor.transport.RawOutputMessage;
import org.ixretia.transport.jms.Reduction;

public class JMSServerOutputMessage extends RawOutputMessage {

    private Session             session         = null;
    private Destination         dest            = null;
    private Map                 outputProperties;
    private Vector              headers         = new Vector();
    private int                 timeToLive      = 0;
    private int                 deliveryMode;
    private int                 priority        = 0;
    private Reduction           reduction;
    /**
     * The statusCodeSet flag, not this value, decides whether "msgSC" is sent, so -1 is sent only
     * if it is set explicitly.
     */
    private int                 statusCode      = -1;
    private boolean             statusCodeSet   = false;

    public JMSServerOutputMessage(Reduction reduction, Session s,
                                  Destination d, Map outputProperties,
                                  int deliveryMode, int priority,
                                  int timeToLive) {
        // send() reads this buffer back through getWrappedStream and casts it, so the wrapped
        // stream must stay a ByteArrayOutputStream.
        super(new ByteArrayOutputStream());
        this.reduction = reduction;
        this.session = s;
        this.dest = d;
        // The caller's map is kept as given, and send() puts "msgHdr" and "msgSC" into this same
        // map.
        this.outputProperties = outputProperties;
        this.deliveryMode = deliveryMode;
        this.priority = priority;
        this.timeToLive = timeToLive;
    }

    public void setContentType(String type) {
        setStringHeader("content-type", type);
    }

    public void setStringHeader(String name, String value) {
        // Repeated names are kept as separate entries; for example, setContentType("text/xml")
        // adds "content-type=text/xml".
        headers.add(name + "=" + value);
    }

    public void setStatusCode(int sc) {
        statusCode = sc;
        statusCodeSet = true;
    }

    public void send() throws IOException {
        OutputStream os = getWrappedStream();
        if (!(os instanceof ByteArrayOutputStream)) {
        }
        
        // A null session passes this check; only a session that is not a QueueSession is refused.
        if (session != null && !(session instanceof QueueSession)) {
            throw new IOException("Unable to send synchronous response over JMS topic");
        }
        
        String hdrString = JmsUtils.createHeaderString(headers);
        if (hdrString != null) {
            // When createHeaderString returns null, no "msgHdr" property is set.
            outputProperties.put("msgHdr", hdrString);
        }

        if (statusCodeSet) {
            // For example, a status of 200 is stored as the string "200".
            outputProperties.put("msgSC", Integer.toString(statusCode));            
        }
        
        ByteArrayOutputStream bos = (ByteArrayOutputStream) os;
        try {
            reduction.sendData((QueueSession)session, 
                               (Queue)dest, 
                               bos.toByteArray(), 
                               outputProperties,
                               deliveryMode,
                               priority,
                               timeToLive);
        } catch (JMSException e) {
            // The JMS failure becomes an IOException that carries only its text.
            throw new IOException(e.toString());
        } finally {
            // The session is closed whether or not the send succeeded, and any error from closing
            // it is dropped. It is cleared too, so a close() after send() sends nothing again.
            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
                // Ignore this exception
            }
            session = null;
        }
    }

    public void close() throws IOException {
        // send() clears session, so a second call, or one after send(), returns here without
        // sending again.
        if (session == null) {
            return;
        }
        
        send();
        
        try {
            if (session != null)
                session.close();
        } catch (JMSException e) {
            // Ignore
        }
        
        this.dest = null;
        this.session = null;
    }

}
