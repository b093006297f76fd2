/*
 * Serves JMS destinations and creates JMS client connections, doing the JMS lookups through a
 * Reduction class that load picks from JMSConfig. load must run before start or newConnection,
 * because it sets reductionClazz, serverProperties, the destinations list and the thread pool.
 * start gives each destination its own reduction instance and a listener that calls back into
 * processData. processData queues a DataProcessor on the thread pool, and its run matches the
 * reporting reduction to a destination and passes a JMSServerConnection to the connection handler.
 * newConnection resolves the target with a fresh reduction, and if it is given the property
 * jms.reduction.class it first reloads the whole transport.
 */
package com.garnetor.transport.jms;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.client.JMSClientConnection;
import com.garnetor.transport.jms.server.JMSServerConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.NamingException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.jms.JMSConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.transport.jms.JmsDataHandler;
import org.ixretia.transport.jms.Reduction;

/**
 * JMS transport implementation.
 * Shoves the work to the JMS API using a Reduction chosen from
 * JMSConfig. Reduction is kept in an instance variable.<p>
 *
 * The general flow is as follows:
 * - start - Resolve the destinations and start listening on them.
 * - newConnection - Create a ClientConnection with all of the
 *      necessary info about the destination and reply names.
 * - processData - When a message is received, find the destination
 *      whose reduction received this message, and pass it off
 *      to the connection handler.
 *
 * @see org.garnetor.transport.jms.JMSConfig
 *
 */

public class JmsTransport implements Transport, JmsDataHandler 
{
  protected static Category log =
    Category.getCategory("com.garnetor.transport.jms.JmsTransport");

  /**
   * One shared set for all instances; getMethods returns this same object rather than a copy.
   */
  private static Set methods;  
  
  static {
    methods = new HashSet(4);
    methods.add(TransportMethod.POST);
    methods.add(TransportMethod.GET);
    methods.add(TransportMethod.PUT);
    methods.add(TransportMethod.DELETE);
  }

  /**
   * Holds whether the last URI given to newConnection was a topic; getAbsolutePath builds its URI
   * with this value.
   */
  private boolean subPub = false;
  private JMSConfig jmsCfg = null;
  private Class reductionClazz = null;
  private Map serverProperties = new HashMap();
  
  protected static int TRANSPORT_TYPE = 3;    // JMS transport
  /**
   * Set by load, either from the top-level config or from the first configured destination;
   * getAbsolutePath uses both names.
   */
  private String jmsDefaultDestName;
  private String jmsDefaultDestFactoryName;
  private boolean isStarted = false;
  private ConnectionHandler connHandler;

  /**
   * Built by load. start(endpoint) with a non-null endpoint replaces its contents with one entry
   * taken from that URI.
   */
  private Vector destinations; // of DestConfig
  /**
   * Taken from the config's server ID and passed as the selector when each destination starts
   * listening.
   */
  private String serverSelector;
  /**
   * Prefix put in front of destination and factory names. For example, "ctx/" and "orders" give
   * "ctx/orders".
   */
  private String baseContext;

  /**
   * Used when the config reports -1 or throws while the thread counts are read.
   */
  private static int DEFAULT_MAX_THREADS = 255;
  private static int DEFAULT_MIN_THREADS = 5;
  private JmsThreadPool threadPool = null;

  public int getType() {
    return TRANSPORT_TYPE;
  }

  public String getLocalPath(org.garnetor.transport.URI endpoint) {
    JmsUri uri = new JmsUri(endpoint.toExternalForm());
    return uri.getPath();
  }

  /**
   * Describes the default destination with the current subPub value and the given path. A
   * malformed result is logged at debug level, and the method returns null, not an empty array.
   */
  public Endpoint[] getAbsolutePath(String path) {
    JmsUri uri =
      new JmsUri(-1, null, null, subPub, jmsDefaultDestName, null, jmsDefaultDestFactoryName, path, null, null);
    Endpoint ep = null;
    try {
      ep = new Endpoint(uri.toExternalForm());
    } catch (MalformedURLException e) {
      log.debug("", e);
      return null;
    }
    return new Endpoint[] {ep};
  }

  public Set getMethods() {
    return methods;
  }

  /**
   * The reduction most recently created by start. startDestination reads this field, so start
   * assigns it before each call.
   */
  private Reduction reduction;

  public synchronized void start(URI endpoint) {
    if (isStarted()) {
      log.error("JMS transport already started");
      return;
    }

    // A non-null endpoint replaces every configured destination with a single one from the URI,
    // which has no username or password.
    if (endpoint != null) {
      JmsUri jmsUri = new JmsUri(endpoint.toExternalForm());
      destinations.clear();
      destinations.add(new DestConfig(jmsUri.getDestName(), jmsUri.getDestFactoryName(),
        jmsUri.isQueueType() ? "queue" : "topic", jmsUri.getDurableId(), null, null));
    }
    for (int i = 0; i < destinations.size(); i++) {
      DestConfig destConfig = (DestConfig) destinations.elementAt(i);

      // Each destination gets a reduction of its own. processData finds the destination by
      // comparing this reference, so it must be the same object the listener reports. A
      // destination whose reduction cannot be made or cannot resolve is logged and not started,
      // and holds no reduction.
      try {
        reduction =  (Reduction) reductionClazz.newInstance();
        reduction.startResolving(serverProperties);
      } catch (Exception e) {
        log.error("Cannot start JMS reduction for destination : " + destConfig.dest + "@" +
          destConfig.destFact, e);
        destConfig.reduction = null;
        destConfig.isStarted = false;
        continue;
      }
      destConfig.reduction = reduction;
      try {
        startDestination(destConfig);
        destConfig.isStarted = true;
      } catch (NamingException e) {
        log.error("Cannot start JMS destination : " + destConfig.dest + "@" +
          destConfig.destFact, e);
        destConfig.isStarted = false;
      } catch (JMSException e) {
        log.error("Cannot start JMS destination : " + destConfig.dest + "@" +
          destConfig.destFact, e);
        destConfig.isStarted = false;

      }
    }
    // The transport counts as started even if every destination failed. stop then still releases
    // whatever connections and reductions were created.
    isStarted = true;
  }

  /**
   * Resolves the connection factory, opens a connection, starts it and opens a non-transacted
   * auto-acknowledge session. It then resolves the queue or topic and registers this transport as
   * the listener's data handler.
   */
  private void startDestination(DestConfig destCfg)
    throws NamingException, JMSException {

    if (baseContext != null && !destCfg.prefixed) {
      // The prefix is written into destCfg itself, once, so the stored names stay prefixed after
      // this call and a restart does not prefix them again.
      destCfg.dest = baseContext + destCfg.dest;
      destCfg.destFact = baseContext + destCfg.destFact;
      destCfg.prefixed = true;
    }

    // subPub here comes from the DestConfig, where it was set by the type string, not from the
    // transport field of the same name.
    if (!destCfg.subPub) {

      QueueConnectionFactory factory;
      QueueConnection conn;

      factory = reduction.resolveQueueConnectionFactory(destCfg.destFact);

      // A username is never empty here, because DestConfig leaves it null in that case. So this
      // test chooses between connecting with credentials and connecting without them.
      if (destCfg.username != null && !destCfg.username.equals("")) {
        conn = factory.createQueueConnection(destCfg.username, destCfg.password);
      }
      else{
        conn = factory.createQueueConnection();
      }
      // The connection is stored before anything else can throw, so stop can still close it when
      // the resolve or listen step fails.
      destCfg.connection = conn;
      conn.start();
      QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

      Queue dest = reduction.resolveQueue(destCfg.dest);

      reduction.startQueueListening(this, session,
        dest, serverSelector);
    } else {
      TopicConnection conn;

      TopicConnectionFactory factory =
        reduction.resolveTopicConnectionFactory(destCfg.destFact);

      if (destCfg.username != null && !destCfg.username.equals("")) {
        conn = factory.createTopicConnection(destCfg.username, destCfg.password);
      }
      else{
        conn = factory.createTopicConnection();
      }
      destCfg.connection = conn;
      conn.start();
      TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

      Topic dest = reduction.resolveTopic(destCfg.dest);
      // Only the topic listener gets the durableId; it is null when the config left it empty.
      reduction.startTopicListening(this, session, dest, serverSelector,destCfg.durableId);
    }
    log.info("JMS transport started : " + reduction.toString() + " " + destCfg.dest + "@" +
      destCfg.destFact);
  }

  /**
   * Each connection is stopped and then closed, and each step's JMSException is logged without
   * ending the loop. stopResolving runs on every reduction that is not null. The reduction
   * references themselves stay in the DestConfig entries.
   */
  public synchronized void stop() {
    if (!isStarted) return;
    for (int i = 0; i < destinations.size(); i++) {
      DestConfig destConfig = (DestConfig) destinations.elementAt(i);
      // Also a destination that failed after its connection was made releases it.
      if (destConfig.connection != null) {
        try {
          destConfig.connection.stop();
        } catch (JMSException e) {
          log.info(e.toString());
        }
        try {
          destConfig.connection.close();
        } catch (JMSException e) {
          log.info(e.toString());
        }
        destConfig.connection = null;
      }
      try {
        if (destConfig.reduction != null) destConfig.reduction.stopResolving();
      } catch (NamingException e) {
        log.warn("method stopResolving on reduction failed", e);
      }
    }
    isStarted = false;
  }

  /**
   * When the config has no JMS part, jmsCfg is left null and the destinations, reductionClazz and
   * thread pool stay unset.
   */
  public void load(Configurable config) {
    jmsCfg = (JMSConfig)config.narrow(JMSConfig.class);

    if (jmsCfg == null) {
      log.info("Cannot find JMS transport configuration, JMS transport is disabled");
      return;
    }
    load((String)null);
  }

  /**
   * Picks the first reduction config whose class loads, can be instantiated and passes check().
   * When a preferred class is given, only that name is considered. Any exception or
   * NoClassDefFoundError just moves on to the next entry.
   */
  private void load
  (
    String prefferedJmsClass
  ) 
  {
    JMSConfig.ReductionConfig[] reductionConfigs = jmsCfg.getReductions();
    for (int i = 0; i < reductionConfigs.length; i++) {
      String reductionName = reductionConfigs[i].getClassName();
      if (prefferedJmsClass != null && !reductionName.equals(prefferedJmsClass)) {
        continue;
      }
      try {
        Class clazz = Class.forName(reductionName);
        Reduction r = (Reduction) clazz.newInstance();
        if (!r.check()) continue;
        reductionClazz = clazz;
        JMSConfig.ReductionConfig.PropertyConfig[] propertyConfigs = reductionConfigs[i].getProperties();
        if (propertyConfigs != null) {
          for (int j = 0; j < propertyConfigs.length; j++) {
            JMSConfig.ReductionConfig.PropertyConfig propertyConfig = propertyConfigs[j];

            // serverProperties is never cleared, so on a reload the keys from an earlier load
            // remain unless the new config sets them again.
            serverProperties.put(propertyConfig.getKey(), propertyConfig.getValue());
          }
        }
        break;
      } catch (Exception e) {
      } catch (NoClassDefFoundError e) {
      }
    }
    // The fallback applies only while reductionClazz is null. On a reload where nothing matches,
    // the class chosen earlier stays in place.
    if (reductionClazz == null) {
      try {
        reductionClazz = Class.forName("com.garnetor.transport.jms.JndiReduction");
      } catch (ClassNotFoundException e) {
      }
    }
    serverSelector = jmsCfg.getServerID();

    JMSConfig.DestConfig[] destCfgs = jmsCfg.getDestinations();

    baseContext = jmsCfg.getBaseContext();

    jmsDefaultDestName = jmsCfg.getJMSDestName();
    jmsDefaultDestFactoryName = jmsCfg.getJMSDestFactoryName();

    // The list is rebuilt on every load. With a top-level name "A" and two entries under
    // destinations, it holds three items, A first.
    destinations = new Vector();
    if ((jmsDefaultDestName == null) || (jmsDefaultDestName.equals(""))) {
      //nothing is set using legacy way, using destinations
      if (destCfgs.length > 0) {
        jmsDefaultDestName = destCfgs[0].getJMSDestName();
        // In this case the defaults only feed getAbsolutePath; no extra destination is added for
        // them.
        jmsDefaultDestFactoryName = destCfgs[0].getJMSDestFactoryName();
      }
    }
    else{
      //using backward compatibility way
      destinations.add(new DestConfig(jmsDefaultDestName,
                                      jmsDefaultDestFactoryName,
                                      jmsCfg.getType(),
                                      jmsCfg.getDurableId(),
                                      jmsCfg.getUsername(),
                                      jmsCfg.getPassword()));
    }

    for (int i = 0; i < destCfgs.length; i++) {
      JMSConfig.DestConfig destCfg = destCfgs[i];
      destinations.add(new DestConfig(destCfg.getJMSDestName(),
                                      destCfg.getJMSDestFactoryName(),
                                      destCfg.getType(),
                                      destCfg.getDurableId(),
                                      destCfg.getUsername(),
                                      destCfg.getPassword()));
    }

   int max;
   int min;

   // A getter that throws is treated like -1. So a config with neither value yields a pool of 5 to
   // 255 threads.
   try{
     max = jmsCfg.getMaxThreads();
   }
   catch(Exception e){
     max = -1;
   }
   try{
     min = jmsCfg.getMinThreads();
   }
   catch(Exception e){
     min = -1;
   }

   if(max == -1) max = DEFAULT_MAX_THREADS;
   if(min == -1) min = DEFAULT_MIN_THREADS;

   threadPool = new JmsThreadPool("JMS transport thread pool",min, max, true);
 }

  public boolean isStarted() {
    return isStarted;
  }

  /**
   * Calling this on a transport that never loaded is harmless, because each field is checked
   * before use.
   */
  public void destroy() {
    // The thread pool is destroyed whether or not the transport was started.
    if (isStarted) {
        stop();
    }
    if (threadPool != null) {
        threadPool.destroy();
    }
    jmsDefaultDestName = null;
    jmsDefaultDestFactoryName = null;
    connHandler = null;
    if (destinations != null) {
      destinations.clear();
      destinations = null;
    }
  }

  /**
   * Instantiation failures and naming failures both surface as IOException. On success, the
   * reduction with its open context goes to the JMSClientConnection, and this method does not stop
   * it.
   */
  public ClientConnection newConnection(
    org.garnetor.transport.URI uri,
    TransportMethod method, Map properties) throws IOException {
    JmsUri jmsUri = new JmsUri(uri.toExternalForm());

    String prefferedJmsClassName = null;
    if (properties != null) {
      prefferedJmsClassName = (String)properties.get("jms.reduction.class");
    }

    if (prefferedJmsClassName != null) {
      // The reload happens on each call that carries the property, even when it names the class
      // already in use.
      reload(prefferedJmsClassName);
    }

    // subPub is an instance field, so this also changes what getAbsolutePath builds later; this
    // connection reads its own copy, which no other call changes.
    boolean topic = jmsUri.isTopicType();
    subPub = topic;
    Destination dest = null;
    Destination replyDest = null;
    ConnectionFactory cFactory = null;
    String destName = jmsUri.getDestName();
    String destFactoryName = jmsUri.getDestFactoryName();
    String replyName = jmsUri.getReplyToName();

    // The prefix is added on every call. This does not pile up, because the names are read fresh
    // from the URI each time.
    if (baseContext != null) {
      if (replyName != null) {
        replyName = baseContext + replyName;
      }
      destName = baseContext + destName;
      destFactoryName = baseContext + destFactoryName;
    }
    Reduction reduction = null;
    try {
      // Each client connection gets its own reduction instance, separate from the server
      // destinations' ones.
      reduction = (Reduction)reductionClazz.newInstance();
    } catch (InstantiationException e) {
      throw new IOException("Cannot instantiate JMS reduction class " + reductionClazz.getName()
        + "\n" + e.toString());
    } catch (IllegalAccessException e) {
      throw new IOException("Exception when instantiating JMS reduction class " + reductionClazz.getName()
        + "\n" + e.toString());
    }
    try {
      reduction.startResolving(serverProperties);
      if (!topic) {
        dest = reduction.resolveQueue(destName);
        if (replyName != null) {
          replyDest = reduction.resolveQueue(replyName);
        } else {
          // For a queue without a reply name, replies go back to the destination itself.
          replyDest = dest;
        }
        cFactory = reduction.resolveQueueConnectionFactory(destFactoryName);
      } else {
        if (replyName != null) {
          // Over a topic the reply name is only logged; replyDest stays null.
          log.error("You can't specify reply name when running JMS transport over topic");
        }
        dest = reduction.resolveTopic(destName);

        cFactory = reduction.resolveTopicConnectionFactory(destFactoryName);
      }
    } catch (NamingException e) {
      // The reduction's context is released; if startResolving itself failed, there is none.
      try {
        reduction.stopResolving();
      } catch (Exception se) {
        log.warn("method stopResolving on reduction failed", se);
      }
      throw new IOException("Unable to connect to JMS" + e.toString());
    }


    return new JMSClientConnection(cFactory, dest, replyDest, method, jmsUri,
      topic, jmsCfg, reduction);
  }

  /**
   * Stops the destinations and destroys the old pool before load replaces both. A transport that
   * was started is restarted with start(null), so it serves the destinations from the config, not
   * from a URI.
   */
  private synchronized void reload(String prefferedJmsClassName) {
    // The old destinations' connections and the old pool are released before they are replaced,
    // and a started transport serves the new destinations.
    boolean wasStarted = isStarted;
    stop();
    if (threadPool != null) {
      threadPool.destroy();
    }
    load(prefferedJmsClassName);
    if (wasStarted) {
      start(null);
    }
  }

  /**
   * Returns the previous handler, which may be null.
   */
  public ConnectionHandler setHandler(ConnectionHandler handler) {
    ConnectionHandler oldHandler = connHandler;
    connHandler = handler;
    return oldHandler;
  }

  /**
   * Called by a reduction's listener; it queues the message and returns without waiting for it to
   * be handled.
   */
  public void processData(
    byte[] data,
    Map properties,
    Map outputProperties,
    Reduction reduction,
    Destination replyDest) throws JMSException {
    reduction.getClass().getName();
    threadPool.job(new DataProcessor(data, properties, outputProperties,
        reduction, replyDest, connHandler));
  }

  /**
   * Needs a handler, a reduction that start created, and an Integer "callMethod" property.
   * Otherwise it throws a RuntimeException, or a ClassCastException when the property is not an
   * Integer.
   */
  private static void processData(
    ConnectionHandler connHandler,
    Vector destinations,
    Reduction reduction,
    byte[] data,
    Map properties,
    Map outputProperties,
    Destination replyDest,
    JMSConfig jmsCfg) {

    if (connHandler == null) {
      throw new RuntimeException("Connection handler is null, cannot handle received data");
    }

    DestConfig destConfig = null;
    // If no entry matches, destConfig is left null.
    for (int i = 0; i < destinations.size(); i++) {
      destConfig = (DestConfig) destinations.elementAt(i);
      // The match is by reference, so only the exact instance stored by start is found. For
      // example, the reduction from newConnection matches no entry.
      if (destConfig.reduction == reduction) {
        break;
      }
      // Reset here so that a loop with no match ends with null rather than the last entry.
      destConfig = null;
    }

    if (destConfig == null) {
      throw new RuntimeException("Cannot find reduction. Only JMS transport " +
        "can create instances of reductions");
    }

    JMSServerConnection conn = null;
    try {
      conn = new JMSServerConnection(data, properties, outputProperties,
        destConfig, destConfig.connection, replyDest, jmsCfg);
    } catch (JMSException e) {
      log.debug("", e);
      throw new RuntimeWrappedException(e.toString());
    }

    Integer callMethod = (Integer) properties.get("callMethod");
    if( callMethod == null )
      throw new RuntimeException("Call method is null, cannot find the JMS property " +
        "in the input message");

    TransportMethod method = TransportMethod.fromInt(callMethod);

    // A method value outside 0 to 3 calls no handler and returns quietly.
    switch ( method.value() ) {
      case 0: // POST
        connHandler.handlePost(conn);
        break;
      case 1: // GET
        connHandler.handleGet(conn);
        break;
      case 2: // PUT
        connHandler.handlePut(conn);
        break;
      case 3: // DELETE
        connHandler.handleDelete(conn);
        break;
    }
  }

  /**
   * Per-destination state: names, type, credentials and durable id come from the constructor, and
   * the reduction, connection and started flag are filled in by start.
   */
  public static class DestConfig {
    public String dest;
    public String destFact;
    public boolean subPub = false;
    public Reduction reduction;
    public Connection connection;
    public String username;
    public String password;
    public boolean isStarted = false;
    private String durableId = null;
    /**
     * Set once the base context has been put in front of dest and destFact, so a restart does not
     * add it twice.
     */
    private boolean prefixed = false;

    public DestConfig(String dest, String destFact, String type, String durableId, String username, String password) {
      this.dest = dest;
      this.destFact = destFact;
      if (type == null)
        throw new RuntimeException("type of destination must be specified");
      // Only the exact, case-sensitive string "topic" makes a topic. Any other non-null value,
      // such as "Topic", is a queue.
      if (type.equals("topic")) subPub = true;

      // A null or empty username leaves both credential fields null, because only the parameters
      // are cleared here.
      if( username == null || username.equals("") ){
        username = null;
        password = null;
      }
      else{
        this.username = username;
        this.password = password;
      }
      if( durableId == null || durableId.equals("") ){
        this.durableId = null;
      }
      else{
        this.durableId = durableId;
      }
    }
  }

    /**
     * An inner class, so run reads the transport's destinations and jmsCfg when it runs, not when
     * it was queued. A reload in between means the match is done against the new list.
     */
    public class DataProcessor
    {
      private byte[] data;
      private Map properties;
      private Map outputProperties;
      private Reduction reduction;
      private Destination replyDest;
      private ConnectionHandler connHandler;

      public DataProcessor
      (
        byte[] d,
        Map p,
        Map o,
        Reduction r,
        Destination rd,
        ConnectionHandler ch
      ) {
        data = d;
        properties = p;
        outputProperties = o;
        reduction = r;
        replyDest = rd;
        connHandler = ch;
      }

      public void run()
      {
        // uses the transport's current handler, not the one captured at creation
        processData(
          JmsTransport.this.connHandler,
          destinations,
          reduction,
          data,
          properties,
          outputProperties,
          replyDest,
          jmsCfg);
      }	
    };

 }
