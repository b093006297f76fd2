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
import org.ixretia.transport.jms.JmsConstants;
import org.ixretia.transport.jms.Reduction;

/**
 * <em>JMSServerOutputMessage</em> class represents JMS output communication.
 * 
 */
public class JMSServerOutputMessage extends RawOutputMessage {
   private Session session = null;
   private Destination dest = null;
   private Map outputProperties;
   private Vector headers = new Vector();
   private int timeToLive = 0;
   private int deliveryMode;
   private int priority = 0;
   private Reduction reduction;
   private int statusCode = -1;
   /**
    * Tracks whether setStatusCode was called, so any value, even -1, is sent once set.
    */
   private boolean statusCodeSet = false;
   
   /**
    * Creates <em>JMSServerOutputMessage</em> object.
    * @param reduction
    * @param session
    * @param dest
    * @param outputProperties
    * @param deliveryMode
    * @param priority
    * @param timeToLive
    */
   public JMSServerOutputMessage(Reduction reduction, Session session, Destination dest,
         Map outputProperties, int deliveryMode, int priority, int timeToLive)  {
      super(new ByteArrayOutputStream());
      this.reduction = reduction;
      this.session = session;
      this.dest = dest;
      this.outputProperties = outputProperties;
      this.deliveryMode = deliveryMode;
      this.priority = priority;
      this.timeToLive = timeToLive;
   }

   /**
    * Sets the content-type.
    * @param type    Content type.
    */
   public void setContentType(String type) {
      setStringHeader("content-type", type);
   }

   /**
    * Sets the header property.
    * @param name          JMS property name
    * @param value         JMS property value
    */
   public void setStringHeader(String name, String value) {
      headers.add(name + "=" + value);
   }
   /**
    * Sets status code.
    * @param sc            Status code to be set.
    */
   public void setStatusCode(int sc) {
      this.statusCode = sc;
      this.statusCodeSet = true;
   }
   /**
    * Send JMS message.
    * @throws IOException When some I/O occurs.
    */
   public void send() throws IOException {
      
   	OutputStream os = getWrappedStream();
      if (! ( os instanceof ByteArrayOutputStream) ) {
      }
      // Replies must go to a queue; a topic session is refused, while a null session passes this
      // check.
      if ((session != null) && (!(session instanceof QueueSession))) {
         throw new IOException("Unable to send synchronous response over JMS topic");
      }

      // Headers and status code are written into the caller's outputProperties map itself.
      String hdrString = JmsUtils.createHeaderString(headers);
      if (hdrString!=null) {
         outputProperties.put(JmsConstants.MSG_HDR,hdrString);
      }
      if (statusCodeSet) {
         // Here the status code travels as a String, unlike the Integer the client sends.
         outputProperties.put(JmsConstants.MSG_SC,Integer.toString(statusCode));
      }
      
      ByteArrayOutputStream bos = (ByteArrayOutputStream) os;
      
      try {
         reduction.sendData((QueueSession)session, (Queue)dest, bos.toByteArray(), 
            outputProperties, deliveryMode, priority, timeToLive);
      }
      catch (JMSException e) {
         throw new IOException(e.toString());
      }  finally { 
        // The session is closed whether or not sending worked; close errors are ignored. It is
        // cleared too, so a close() after send() sends nothing again.
        try { if (session != null) { session.close(); } } catch (JMSException e) {}
        session = null;
      }
   }

   /**
    * Closes object and send JMS message.
    * @throws IOException When some I/O occurs.
    */
   public void close() throws IOException {
   	// A null session marks the message as already closed or sent, so a second close, or one
   	// after send(), sends nothing.
   	if (session == null) return;

      send();
      
      try { if (session != null) session.close(); } catch (JMSException e) {}
      dest = null;
      // Clearing the session makes every later close() a no-op.
      session = null;
   }
}
