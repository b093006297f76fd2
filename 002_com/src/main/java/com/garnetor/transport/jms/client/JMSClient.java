/*
 * Client variant of the JMS transport: a static block sets the inherited transport type to 2, and
 * each constructor points the shared log at this class's logger.
 */
package com.garnetor.transport.jms.client;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.JmsTransport;

public class JMSClient extends JmsTransport
{
  private static Category log = Category.getCategory("com.garnetor.transport.jms.client.JMSClient");//The LOGGER

  // client transport type
  static
  {
    TRANSPORT_TYPE = 2;
  }
  
  //Constructor
  public JMSClient()
  {		      
	JmsTransport.log = log;
  }	
}
