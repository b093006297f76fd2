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
 * <em>JMSOutputMessage</em> class represents JMS output communication.
 * 
 */
public class JMSOutputMessage extends RawOutputMessage {
   private static final Category log = Category.getCategory(
         "com.garnetor.transport.jms.client.JMSOutputMessage");
   
   private Connection connection = null;
   private Destination dest = null;
   private Vector headers = new Vector();
   private boolean subPub = false;
   private int statusCode = -1;
   private Reduction reduction;
   private JMSConfig jmsConfig;
   private JmsUri jmsUri;
   private TransportMethod method;
   private JMSInputMessage inputMessage;
   private Destination replyDest;
   /**
    * Guards against a second send; close() calls send(), and in publish/subscribe mode send()
    * calls close() in turn. Set once the message is out: a send that failed has closed the
    * connection, so trying again fails too and is reported as a failure.
    */
   private boolean isSent = false;
   private boolean closed = false;
   
   /**
    * Creates <em>JMSOutputMessage</em> object.
    * @param connection      JMS connection.
    * @param uri             JMS URI.
    * @param dest            Destination topic/queue.
    * @param replyDest       Reply queue.
    * @param subPub          <code>true</code> for subscribe/publish communication
    *                        <code>false</code> for queue communication.
    * @param jmsCfg          Configuration by deployer of WSDL transport.
    * @param reduction       <em>Reduction</em> object.
    * @param method          Transport method.
    * @param inputMessage    Corresponding input message.
    * @throws IOException    When some I/O error will occur.
    */
   public JMSOutputMessage(Connection connection, JmsUri uri, Destination dest,
         Destination replyDest, boolean subPub, JMSConfig jmsCfg, Reduction reduction, TransportMethod method,
         JMSInputMessage inputMessage) throws IOException {
      // The body is buffered in memory; send() rejects any wrapped stream that is not a
      // ByteArrayOutputStream.
      super(new ByteArrayOutputStream());
      this.connection = connection;
      this.dest = dest;
      this.replyDest = replyDest;
      this.subPub = subPub;
      this.jmsConfig = jmsCfg;
      this.reduction = reduction;
      this.jmsUri = uri;
      this.method = method;
      this.inputMessage = inputMessage;
   }
   
   /**
    * Sets the content-type.
    * @param type    Content type.
    */
   public void setContentType(String type) {
      setStringHeader("content-type", type);
   }
   
  /**
   * Returns Map with all properties required for JMS communicated. This
   * includes all settings and configuration of JMS client.
   * @param uri     Client URI
   * @return        Map containing all JMS properties.
   * @throws IOException When some I/O related error will occur.
   */
   protected Map getMsgProperties (URI uri) throws IOException{
      String value;
      int    port;
      HashMap retVal = new HashMap();
      
      // -1 means no status code was set, so the property is left out.
      if (statusCode != -1)
         retVal.put(JmsConstants.MSG_SC, new Integer(statusCode));
      
      if (method != null)
         retVal.put(JmsConstants.CALL_METHOD, new Integer(method.value()));
         
         
      // Each part of the client URI is added only when present; a port of -1 means none was given.
      value = uri.getUserinfo();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_URI_USERINFO, value);

      port = uri.getPort();
      if (port != -1) retVal.put(JmsConstants.MSG_CLIENT_URI_PORT, new Integer(port));

      value = uri.getPath();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_URI_PATH, value);

      value = uri.getFragment();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_URI_FRAGMENT, value);

      value = uri.getQuery();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_URI_QUERY, value);

      // Headers collected by setStringHeader as name=value entries travel under one property.
      value = JmsUtils.createHeaderString( headers );
      if (value != null) retVal.put(JmsConstants.MSG_HDR, value);

      value = createClientAddress();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_ADDRESS, value);

      value = jmsUri.getServerSelector();
      if (value != null) retVal.put(JmsConstants.SERVER_SELECTOR, value);

      value = jmsUri.getReplyToName();
      if (value != null) retVal.put(JmsConstants.MSG_CLIENT_URI_REPLY_NAME, value);

      return retVal;         
      
   }
   
   /**
    * Creates unique client address. Default implementation returns IP address of client host.
    * @return        Client address.
    */
   protected String createClientAddress() {
      // Any failure, such as an unresolvable local host, yields an empty string, so the address
      // property is still sent.
      try {
         return InetAddress.getLocalHost().getHostAddress() ;
      }
      catch ( Exception e ) {
         return "";
      }
   }

   /**
    * This method actually  sends JMS message.
    * @throws IOException     Thrown when some I/O error occurs.
    */
   public void send() throws IOException {
      int timeToLive;
      int priority;
      
      // A message is sent at most once; later calls, including the nested one from close(), return
      // at once.
      if (isSent) {
         return;
      }
      // A step that fails closes the connection, and with it the session.
      try {
         try {
            connection.start();
         }
         catch (JMSException e) {
            throw new IOException("The connection cannot start " + e.toString());
         }

         Session session = null;
         try {
            // subPub must match the connection kind: queue mode casts to QueueConnection,
            // publish/subscribe to TopicConnection. AUTO_ACKNOWLEDGE comes from Session, so it
            // serves both.
            if (!subPub) {
               session = ((QueueConnection) connection).createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            } else {
               session = ((TopicConnection) connection).createTopicSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            }
         }
         catch (JMSException e) {
            throw new IOException("Cannot create session " + e.toString());
         }

         OutputStream os = getWrappedStream();
         if (os == null) {
            throw new IOException("the output stream is null");
         }
         if (! (os instanceof ByteArrayOutputStream) ) {
            throw new IOException("The stream is not instance of ByteArrayOutputStream");
         }
         ByteArrayOutputStream bos = (ByteArrayOutputStream) os;
      
         // Defaults apply when no configuration is given. A null delivery mode, or a priority or
         // expiration getter that throws, falls back for that value alone, e.g. priority 5 or a
         // 5000 ms time-to-live.
         String deliveryModeStr = JmsConstants.DEFAULT_DELIVERY_MODE;
         priority = JmsConstants.DEFAULT_PRIORITY;
         timeToLive = JmsConstants.DEFAULT_TIME_TO_LIVE;
         if (jmsConfig != null) {
            deliveryModeStr = jmsConfig.getDeliveryMode();
            if (deliveryModeStr == null) {
               deliveryModeStr = JmsConstants.DEFAULT_DELIVERY_MODE;
            }
            try {
               priority = jmsConfig.getMessagePriority();
            }
            catch (Exception e) {
               priority = JmsConstants.DEFAULT_PRIORITY;
            }
            try {
               timeToLive = jmsConfig.getMessageExpiration();
            }
            catch (Exception e) {
               timeToLive = JmsConstants.DEFAULT_TIME_TO_LIVE;
            }
         }
      
         try {
            // Only an exact "non-persistent" string gives NON_PERSISTENT; "persistent", a typo or a
            // different case gives PERSISTENT. Queue mode passes a reply queue, publishing has
            // none.
            if (!subPub)
               reduction.sendClientData((QueueSession) session, 
                  (Queue) dest,
                  (Queue) replyDest,
                  bos.toByteArray(), 
                  getMsgProperties( jmsUri ), 
                  (deliveryModeStr.equals(JmsConstants.DELIVERY_MODE_NON_PERSISTENT))?
                  DeliveryMode.NON_PERSISTENT:
                  DeliveryMode.PERSISTENT, priority, timeToLive);
            else
               reduction.publishClientData((TopicSession) session, (Topic) dest, 
                  bos.toByteArray(), 
                  getMsgProperties( jmsUri ),
                  (deliveryModeStr.equals(JmsConstants.DELIVERY_MODE_NON_PERSISTENT))?
                  DeliveryMode.NON_PERSISTENT:
                  DeliveryMode.PERSISTENT, priority, timeToLive);
         }
         catch (JMSException e) {
            throw new IOException("Cannot send/publish data " + e.toString());
         }
      } catch (IOException e) {
         try {
            connection.close();
         }
         catch (JMSException ce) {
            log.debug("Cannot close connection ", ce);
         }
         throw e;
      }
      isSent = true;
      
      // The message is already out, so failures to stop or close the connection are only logged.
      try {
         connection.stop();
      }
      catch (JMSException e) {
         log.debug("Cannot stop connection ", e);
      }

      try {
         connection.close();
         // In publish/subscribe mode the message closes itself here, which re-enters close();
         // closed, or isSent when send() was called first, keeps that nested call from sending
         // again.
         if (subPub) {
            this.close();
         }
      }
      catch (JMSException e) {
         log.debug("Cannot close connection ", e);
      }
   }

   /**
    * Sets the header property.
    * @param name          JMS property name
    * @param value         JMS property value
    */
   public void setStringHeader(String name, String value) {
      // Repeated names are appended as separate entries, not replaced.
      headers.add(name + "=" + value);
   }
   /**
    * Sets status code.
    * @param sc            Status code to be set.
    */
   public void setStatusCode(int sc) {
      statusCode = sc;
   }
   /**
    * Closes object and send JMS message.
    * @throws IOException When some I/O occurs.
    */
   public void close() throws IOException {
      // closed is set before the send, so the nested close() from a publish, and a close() after
      // a failed one, return at once: the outcome is reported once.
      if (closed) { 
         return;
      }
      closed = true;
      getWrappedStream().close();
      try {
         send();
      } catch (IOException e) {
         // The input message learns the outcome: 500 on failure, 202 on success.
         if(inputMessage != null) {
            inputMessage.subPubInit(500);
         }
         stopReductionResolving();
         throw e;
      }
      if(inputMessage != null) {
         inputMessage.subPubInit(202);
      }
      stopReductionResolving();
   }

   /**
    * Only publish/subscribe releases the reduction here. A NamingException is logged, not thrown,
    * so it cannot hide the send error being rethrown.
    */
   private void stopReductionResolving() {
      if (subPub) {
         try {
            reduction.stopResolving();
         } catch (NamingException e) {
            log.error("calling of stopResolving() method on reduction failed", e);
         }
      }
   }
   
}
