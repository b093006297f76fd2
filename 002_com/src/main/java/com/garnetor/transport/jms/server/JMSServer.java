package com.garnetor.transport.jms.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.JmsTransport;

/**
 * Barebones SIS JMS Transport Server.
 *
 */
public class JMSServer extends JmsTransport {
   private static Category log = Category.getCategory("com.garnetor.transport.jms.server.JMSServer");

   static 
   {
      // Set when the class loads, so the shared field holds it before any constructor runs.
      TRANSPORT_TYPE = 1;
   }

   /**
    * Constructs the Jms transport.
    */
   public JMSServer() {
      JmsTransport.log = log;
   }

 }
