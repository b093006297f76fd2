package org.garnetor.transport.jms;

import org.garnetor.transport.config.TransportConfig;

/**
 * This interface represents JMS transport configuration as it is defined by
 * deployer of Web Service.
 * 
 */
public interface JMSConfig extends TransportConfig {
    /**
     * Sets the destination name.
     * @param destName              the name to be set.
     */
    void setJMSDestName(String destName);

    /**
     * Returns destination name.
     * @return                      Destination name.
     */
    String getJMSDestName();
    
    /**
     * Sets the destination factory name.
     * @param destFactoryName       Destination factory name to be set.
     */
    void setJMSDestFactoryName(String destFactoryName);

    /**
     * Returns the destination factory name.
     * @return                      Destination factory name.
     */
    String getJMSDestFactoryName();
    
    void setBaseContext(String s);
    
    String getBaseContext();


    /**
     * Returns the destination type.
     * @return Destination type ("topic"|"queue").
     */
    String getType();


    /**
     * Sets the JMS destination type.
     * @param _type  Destination type ("topic"|"queue").
     */
    void setType(String _type);
    
    /**
     * Returns the durable subscription ID.
     * @return Durable subscription ID 
     */
    String getDurableId();


     /**
     * Sets the durable subscription ID.
     * @param _durableId  Durable subscription ID.
     */
    void setDurableId(String _durableId);

    /**
     * Returns the istance of  servar.
     * @return String.
     */
    String getServerID();


    /**
     * Sets the istance of server.
     * @param _server String.
     */
    void setServerID(String _server);



    /**
     * Sets MessageExpiration in milisecond.
     * @param MessageExpiration MessageExpiration
     */
    void setMessageExpiration(int MessageExpiration);

    /**
     * Returns messageExpiration.
     * @return int
     */
    int getMessageExpiration();

    /**
     * Returns MessagePriority.
     * @return int  MessagePriority
     */
    int getMessagePriority();
    
    /**
     * Sets Message priority.
     * @param Priority      Priority.
     */
    void setMessagePriority(int Priority);


    /**
     * Sets a maximum time to wait for client reply.
     * @param timeout   Timeout in miliseconds.
     */
    void setClientTimeout(long timeout);
    
    /**
     * Reply wait in milliseconds, as passed to setClientTimeout.
     */
    long getClientTimeout();
    
    /**
     * Each reduction entry names an implementing class with its own key/value properties.
     */
    ReductionConfig[] getReductions();
    void setReductions(ReductionConfig[] reductions);
    ReductionConfig newReduction();
    
    /**
     * Per-destination settings; each DestConfig carries its own name, factory, credentials, type
     * and durable ID.
     */
    DestConfig[] getDestinations();
    void setDestinations(DestConfig[] destinations);
    DestConfig newDestination();
    
    // "default" properties
   /**
    * Returns the username for secure connection.
    * @return String
    */
    String getUsername();
    

    /**
    * Sets the username for secure connection.
    * @param value  Username
    */
    void setUsername(String value);


    /**
    * Returns the password for secure connection.
    * @return String
    */
    String getPassword();
    

    /**
    * Sets the password for secure connection.
    * @param password  password
    */    
    void setPassword(String password);

    /**
     * Expected values are JmsConstants.DELIVERY_MODE_PERSISTENT or DELIVERY_MODE_NON_PERSISTENT.
     * The client sends NON_PERSISTENT only on an exact "non-persistent" match and uses the default
     * when this returns null.
     */
    String getDeliveryMode();
    void setDeliveryMode(String deliveryMode);
    
    /**
     * Minimum and maximum thread counts; this interface does not require one to stay below the
     * other.
     */
    int getMaxThreads();
    void setMaxThreads(int maxThreads);
    int getMinThreads();
    void setMinThreads(int minThreads);
    
   /**
    * Nested interfaces of an interface are implicitly public and static, so implementations can be
    * written as top-level classes.
    */
   interface ReductionConfig {
      String getClassName();
      void setClassName(String className);
      
      PropertyConfig[] getProperties();
      void setProperties(PropertyConfig[] properties);
      PropertyConfig newProperty();
      
      /**
       * One key/value pair from a reduction's configuration.
       */
      interface PropertyConfig {
         String getKey();
         void setKey(String key);
         String getValue();
         void setValue(String value);
      }
   }
   
   /**
    * Mirrors the destination fields of JMSConfig, so one configuration can describe several
    * destinations with separate credentials.
    */
   interface DestConfig {
      /**
       * Sets the JMS destination name.
       * @param destName      Destination name to be set.
       */
      void setJMSDestName(String destName);   /**
       * Returns destination name.
       * @return              Destination name.
       */
      String getJMSDestName();
      /**
       * Sets the JMS destination factory name.
       * @param destFactoryName Destination factory name.
       */
      void setJMSDestFactoryName(String destFactoryName);   /**
       * Returns the JMS destination factory name.
       * @return                  Factory name.
       */
      String getJMSDestFactoryName();
      /**
       * Returns the username for secure connection.
       * @return String
       */
       String getUsername();
       
   
       /**
       * Sets the username for secure connection.
       * @param value  Username
       */
       void setUsername(String value);
   
   
       /**
       * Returns the password for secure connection.
       * @return String
       */
       String getPassword();       
       /**
       * Sets the password for secure connection.
        * @param password  password   */
        void setPassword(String password);
   /**
     * Returns the JMS destination type.
     * @return Destination type ("topic"|"queue").
     */
    String getType();   /**
     * Sets the JMS destination type.
     * @param _type   Destination type ("topic"|"queue").
     */
    void setType(String _type);
    /**
     * Returns the durable subscription ID.
     * @return Durable subscription ID
     */
    String getDurableId();   /**
     * Sets the durable subscription ID.
     * @param _durableId  Durable subscription ID.
     */
    void setDurableId(String _durableId);


   }
}
