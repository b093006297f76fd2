package org.ixretia.transport.jms;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * Callback interface for receiving JMS messages
 */
public interface JmsDataHandler {

   /**
    * Processes one JMS message
    * @param data               binary content of the message
    * @param properties         user properties of the message (from JMS API)
    * @param connectionInfo     information "about" the JMS meesage, filled by the implementation of this interface  
    * @param reduction			reduction that received the message
    * @param replyDest          destination for the reply
    * @throws JMSException		any exception thrown in this method is intercepted
    *                           and logged, but it does not affect further processing (i.e.
    *                           the listener will continue receiving messages)
    */
   void processData(
         byte[] data,
         Map properties,
         Map connectionInfo,
         Reduction reduction,
         Destination replyDest) throws JMSException;
}
