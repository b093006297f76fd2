/*
 * Carries POST, GET, PUT and DELETE calls over JMS queues and topics, both as a listening server
 * and as a client. load must run first: it picks a reduction class (the first configured one whose
 * check() passes, else a JNDI fallback), records that class's server properties, builds the list
 * of DestConfig entries and creates the worker thread pool. start makes a reduction per
 * destination, opens its connection and registers this object with the reduction as listener.
 * processData, the JmsDataHandler callback, queues each message on the pool, where the static
 * processData finds the destination by its reduction and hands a JMSServerConnection to the
 * handler set through setHandler. newConnection resolves a fresh reduction and destination per
 * client call, and stop, reload and destroy release connections, reductions and the pool.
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
 * Instance state is filled by load and then read by start, newConnection and the pool threads;
 * start, stop and reload are synchronized on this object.
 */
public class JmsTransport implements Transport, JmsDataHandler {

    protected static Category log = Category.getCategory(JmsTransport.class.getName());
    /**
     * Shared by every instance, filled once by the static block below; getMethods hands out this
     * same set.
     */
    private static Set methods;
    /**
     * True for topics; newConnection overwrites it with each client URI's type, and
     * getAbsolutePath reads it when building endpoints.
     */
    private boolean subPub = false;
    private JMSConfig jmsCfg = null;

    /**
     * Chosen by load; a new instance of it is made for every destination in start and for every
     * client connection.
     */
    private Class reductionClazz = null;
    /**
     * Key/value pairs from the chosen reduction's configuration, passed to every startResolving
     * call; load adds to it without clearing, so keys from an earlier load stay unless
     * overwritten.
     */
    private Map serverProperties = new HashMap();

    /**
     * Returned as is by getType.
     */
    protected static int TRANSPORT_TYPE = 3;

    /**
     * Default names used by getAbsolutePath; load takes them from the top-level config or, failing
     * that, from the first configured destination.
     */
    private String jmsDefaultDestName;
    private String jmsDefaultDestFactoryName;

    private boolean isStarted=false;
    private ConnectionHandler connHandler;

    /**
     * Built by load, walked in order by start, stop and the static processData.
     */
    private Vector destinations;
    /**
     * Server ID from the configuration, passed unchanged to the reduction's listening calls.
     */
    private String serverSelector;
    /**
     * Prefix for destination and factory names, applied in startDestination and newConnection;
     * null means names are used as given.
     */
    private String baseContext;

    /**
     * Pool bounds used when the configuration returns -1 or throws.
     */
    private static int DEFAULT_MAX_THREADS = 255;
    private static int DEFAULT_MIN_THREADS = 5;
    private JmsThreadPool threadPool = null;

    /**
     * The reduction made most recently by start; startDestination reads this field, so start sets
     * it just before each call.
     */
    private Reduction reduction;

    // transport methods supported over JMS
    static {
        methods = new HashSet(4);
        methods.add(TransportMethod.POST);
        methods.add(TransportMethod.GET);
        methods.add(TransportMethod.PUT);
        methods.add(TransportMethod.DELETE);
    }

    /**
     * One listening destination with its names, credentials, durable ID and, once started, its
     * connection and reduction.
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
        private boolean prefixed = false;
        public DestConfig(String dest, String destFact, String type, 
                          String durableId, String username, String password) {
            this.dest = dest;
            this.destFact = destFact;
            // A null type is rejected; any value other than exactly "topic" gives a queue, so
            // "Topic" or "queue" both make subPub false.
            if (type == null)
                throw new RuntimeException("type of destination must be specified");
            if (type.equals("topic"))
                subPub = true;
            // An empty or null username clears both credentials, so the connection is later
            // created without them.
            if (username != null && !username.equals("")) {
                this.username = username;
                this.password = password;
            }
            else { 
                this.username = null;
                this.password = null;
            }
            // An empty durable ID is stored as null, the same as none given.
            if (durableId != null && durableId.equals(""))
                this.durableId = null;
            else
                this.durableId = durableId;
        }
    }
    
    /** get transport type
     */
    public int getType() {
        return TRANSPORT_TYPE;
    }


    /**
     * Parses the endpoint's external form as a JmsUri and returns only its path part.
     */
    public String getLocalPath(URI endpoint) {
        JmsUri uri = new JmsUri(endpoint.toExternalForm());
        return uri.getPath();
    }

    public Endpoint[] getAbsolutePath(String path) {
        // Combines the default destination, default factory name and current subPub with the given
        // path; a malformed result returns null rather than an empty array.
        JmsUri uri = new JmsUri(-1, null, null, subPub, jmsDefaultDestName, null, jmsDefaultDestFactoryName, path, null, null);
        Endpoint ep = null;
        try {
            ep = new Endpoint(uri.toExternalForm());
        } catch (MalformedURLException e) {
            log.debug("", e);
            return null;
        }
        return new Endpoint[] { ep };
    }

    public Set getMethods () {
        return methods;
    }


    /**
     * A non-null endpoint replaces every configured destination with the single one it names,
     * without credentials. A destination that fails is logged and skipped, and the transport still
     * counts as started even if all fail.
     */
    public synchronized void start (URI endpoint) {
        if (isStarted()) {
            log.error("JMS transport already started");
            return;
        }
        if (endpoint != null) {
            JmsUri jmsUri = new JmsUri(endpoint.toExternalForm());
            destinations.clear();
            destinations.add(new DestConfig(jmsUri.getDestName(), 
                                            jmsUri.getDestFactoryName(),
                                            jmsUri.isQueueType() ? "queue" : "topic", 
                                            jmsUri.getDurableId(), null, null));
        }
            
        for (int i = 0; i < destinations.size(); i++) {
            final DestConfig destConfig = (DestConfig)destinations.elementAt(i);
            // Each destination gets a reduction of its own, by which processData finds the
            // destination that received a message. One whose reduction cannot be made or cannot
            // resolve is logged and not started, and holds no reduction.
            try {
                reduction = (Reduction)reductionClazz.newInstance();
                reduction.startResolving(serverProperties);            
            } catch (Exception e) {
                log.error("Cannot start JMS reduction for destination : " + destConfig.dest + "@" + destConfig.destFact, e);
                destConfig.reduction = null;
                destConfig.isStarted = false;
                continue;
            }
            destConfig.reduction = reduction;
            try {
                startDestination(destConfig);
                destConfig.isStarted = true;
            } catch (NamingException e) {
                log.error("Cannot start JMS destination : " + destConfig.dest + "@" + destConfig.destFact, e);
                destConfig.isStarted = false;
            } catch (JMSException e) {
                log.error("Cannot start JMS destination : " + destConfig.dest + "@" + destConfig.destFact, e);
                destConfig.isStarted = false;
            }
        }
        isStarted = true;
    }
     
    /**
     * Resolves the factory, opens and starts a connection, creates a session, resolves the
     * destination, then lets the reduction start listening with this object as the data handler.
     */
    private void startDestination(DestConfig destCfg) throws NamingException, JMSException {
        if (baseContext != null && !destCfg.prefixed) {
            // Rewrites the stored names in place, once, so this entry keeps the prefixed form for
            // the log line below and for the server connection, and a restart does not prefix it
            // again. For example, base "jms/" and "q1" become "jms/q1".
            destCfg.dest = baseContext + destCfg.dest;
            destCfg.destFact = baseContext + destCfg.destFact;
            destCfg.prefixed = true;
        }
        
        // subPub picks the queue or topic API; the two branches differ only in types and in the
        // durable ID passed for topics.
        if (! destCfg.subPub) {
            QueueConnectionFactory factory = reduction.resolveQueueConnectionFactory (destCfg.destFact);
            QueueConnection connection;
            if (destCfg.username != null && !destCfg.username.equals(""))
                connection = factory.createQueueConnection (destCfg.username, destCfg.password);
            else
                connection = factory.createQueueConnection ();
            // The connection is stored before anything else can throw, so stop can close it even
            // if session creation or resolving fails.
            destCfg.connection = connection;
            connection.start ();
            // Non-transacted session, messages acknowledged automatically on receipt.
            QueueSession session = connection.createQueueSession (false,Session.AUTO_ACKNOWLEDGE);
            Queue dest = reduction.resolveQueue (destCfg.dest);
            reduction.startQueueListening (this, session, dest, 
                                           serverSelector);
        }
        else {
            TopicConnectionFactory factory = reduction.resolveTopicConnectionFactory (destCfg.destFact);
            TopicConnection connection;
            if (destCfg.username != null && !destCfg.username.equals(""))
                connection = factory.createTopicConnection(destCfg.username, destCfg.password);
            else
                connection = factory.createTopicConnection();
            destCfg.connection = connection;
            connection.start ();
            TopicSession session = connection.createTopicSession (false,Session.AUTO_ACKNOWLEDGE);
            Topic dest = reduction.resolveTopic (destCfg.dest);
            // The durable ID, possibly null, is passed only for topics.
            reduction.startTopicListening (this, session, dest, 
                                           serverSelector, destCfg.durableId);
        }
        log.info("JMS transport started : " + reduction.toString() + " " + destCfg.dest + "@" + destCfg.destFact);
    }
    
  
    /**
     * A stop or close error on one connection is logged at info and ignored, so the remaining
     * destinations are still released.
     */
    public synchronized void stop() {
        if (!isStarted)
            return;
        // Every destination that holds a connection releases it, also one that failed after its
        // connection was made; a destination without a reduction has nothing to stop.
        for (int i = 0; i < destinations.size(); i++) {
            DestConfig destConfig = (DestConfig)destinations.elementAt(i);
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
                // Cleared so a later stop does not touch the closed connection again.
                destConfig.connection = null;
            }
            try {
                if (destConfig.reduction != null)
                    destConfig.reduction.stopResolving();
            } catch (javax.naming.NamingException e) {
                log.warn("method stopResolving on reduction failed", e);
            }
        }
        isStarted = false;
    }

    /**
     * If the configuration has no JMS section, nothing is loaded and destinations stays unset.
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
     * With a null preference the first reduction class in configuration order whose check()
     * returns true wins; with a name, only that class is tried.
     */
    private void load(String prefferedJmsClass) {
        JMSConfig.ReductionConfig[] reductionConfigs = jmsCfg.getReductions();
        for (int i = 0; i < reductionConfigs.length; i++) {
            String reductionName = reductionConfigs[i].getClassName();
            if (prefferedJmsClass == null || reductionName.equals(prefferedJmsClass)) {
                // Any exception or NoClassDefFoundError while loading or checking a class is
                // swallowed and the next entry is tried.
                try {
                    Class clazz = Class.forName(reductionName);
                    Reduction r = (Reduction)clazz.newInstance();
                    if (r.check()) {
                        reductionClazz = clazz;
                        JMSConfig.ReductionConfig.PropertyConfig[] propertyConfigs = reductionConfigs[i].getProperties();
                        if (propertyConfigs != null) {
                            for (int j = 0; j < propertyConfigs.length; j++) {
                                JMSConfig.ReductionConfig.PropertyConfig propertyConfig = propertyConfigs[j];                            
                                serverProperties.put(propertyConfig.getKey(), propertyConfig.getValue());
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                } catch (NoClassDefFoundError e) {
                }
            }
        }
            
        // Fallback when no configured class passed; if it cannot be found either, reductionClazz
        // stays null.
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
        destinations = new Vector();
        // The top-level destination, when named, becomes the first entry. Otherwise the first
        // configured destination only supplies the defaults, so with three configured destinations
        // and no top-level name the list holds exactly those three.
        if (jmsDefaultDestName != null && ! jmsDefaultDestName.equals("")) 
            destinations.add(new DestConfig(jmsDefaultDestName, jmsDefaultDestFactoryName, jmsCfg.getType(), 
                                            jmsCfg.getDurableId(),
                                            jmsCfg.getUsername(), jmsCfg.getPassword()));
        else if (destCfgs.length > 0) {
            jmsDefaultDestName = destCfgs[0].getJMSDestName();
            jmsDefaultDestFactoryName = destCfgs[0].getJMSDestFactoryName();
        }
        for (int i = 0; i < destCfgs.length; i++) {
            JMSConfig.DestConfig destCfg = destCfgs[i];
            destinations.add(new DestConfig(destCfg.getJMSDestName(), destCfg.getJMSDestFactoryName(), destCfg.getType(), 
                                            destCfg.getDurableId(),
                                            destCfg.getUsername(), destCfg.getPassword()));
        }
        
        // -1 marks "not given" and also covers a getter that throws; for example, max 10 with a
        // failing min getter gives a pool of 5 to 10 threads.
        int maxThreads = -1;
        int minThreads = -1;
        try {
            maxThreads = jmsCfg.getMaxThreads();
        } catch (Exception e) {
            maxThreads = -1;
        }
        try {
            minThreads = jmsCfg.getMinThreads();
        } catch (Exception e) {
            minThreads = -1;
        }
        if (maxThreads == -1)
            maxThreads = DEFAULT_MAX_THREADS;
        if (minThreads == -1)
            minThreads = DEFAULT_MIN_THREADS;
        
        // A new pool is made on every load; reload destroys the old one first.
        threadPool = new JmsThreadPool("JMS transport thread pool", minThreads, maxThreads, true);
    }

    public boolean isStarted () {
        return isStarted;
    }

    /**
     * Stops if running, then clears the handler and destination list so the instance holds no
     * connections or configuration.
     */
    public void destroy() {
        // The thread pool is torn down whether or not the transport was running.
        if (isStarted) {
            stop();
        }
        if ( threadPool != null )
            threadPool.destroy();
        jmsDefaultDestName = null;
        jmsDefaultDestFactoryName = null;
        connHandler = null;
        if (destinations != null) {
            destinations.clear();
            destinations = null;
        }
    }
    
    /**
     * Each call makes its own reduction and resolved objects, which the returned
     * JMSClientConnection keeps; nothing here is shared with the listening destinations.
     */
    public ClientConnection newConnection (URI uri, TransportMethod method, Map properties) throws IOException {
        JmsUri jmsUri = new JmsUri(uri.toExternalForm());
        
        String prefferedJmsClassName = null;
        if (properties != null)
            prefferedJmsClassName = (String)properties.get("jms.reduction.class");
        // A preferred reduction class reloads the whole configuration: destinations, defaults and
        // the thread pool are rebuilt, and a started transport serves them again.
        // reductionClazz changes only if that class passes check().
        if (prefferedJmsClassName != null)
            reload(prefferedJmsClassName);
        
        // Overwrites the shared field, so getAbsolutePath afterwards builds URIs of this
        // connection's type; this connection reads its own copy, which no other call changes.
        boolean topic = jmsUri.isTopicType();
        subPub = topic;
        Destination dest = null;
        Destination replyDest = null;
        ConnectionFactory cFactory = null;
        String destName = jmsUri.getDestName();
        String destFactoryName = jmsUri.getDestFactoryName();
        String replyName = jmsUri.getReplyToName();
        // The prefix goes onto this call's local copies only; with base "jms/", "q1" becomes
        // "jms/q1".
        if ( baseContext != null ) {
            if (replyName != null)
                replyName      = baseContext + replyName;
            destName = baseContext + destName;
            destFactoryName = baseContext + destFactoryName;
        }

        Reduction reduction = null;
        try {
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
            // For queues the reply queue defaults to the request queue; for topics replyDest stays
            // null and a reply name is only logged as an error.
            if (!topic) {
                dest = reduction.resolveQueue (destName);
                if (replyName != null) {
                    replyDest = reduction.resolveQueue (replyName);
                }
                else
                    replyDest = dest;
                cFactory = reduction.resolveQueueConnectionFactory (destFactoryName);
            }
            else {
                if (replyName != null)
                    log.error ("You can't specify reply name when running JMS transport over topic");
                dest = reduction.resolveTopic (destName);
                cFactory = reduction.resolveTopicConnectionFactory (destFactoryName);
            }
        }catch (NamingException e) {
            // The reduction's context is released; if startResolving itself failed, there is
            // none to release.
            try {
                reduction.stopResolving();
            } catch (Exception se) {
                log.warn("method stopResolving on reduction failed", se);
            }
            // Naming failures reach the caller as IOException, so callers handle them like any
            // other I/O failure.
            throw new IOException("Unable to connect to JMS" + e.toString());
        }
        return new JMSClientConnection(cFactory, dest, replyDest, method,
                                       jmsUri,
                                       topic,
                                       jmsCfg,
                                       reduction);
    }

    /**
     * start(null) keeps the destinations just loaded instead of replacing them from an endpoint.
     */
    private synchronized void reload(String prefferedJmsClassName) {
        // The old destinations' connections and the old pool are released before they are
        // replaced, and a started transport serves the new destinations.
        boolean wasStarted = isStarted;
        stop();
        if (threadPool != null)
            threadPool.destroy();
        load(prefferedJmsClassName);
        if (wasStarted)
            start(null);
    }

    /**
     * Returns the previous handler, null on the first call; the pool threads read the current
     * handler when they run, not when the message arrived.
     */
    public ConnectionHandler setHandler (ConnectionHandler handler) {
        ConnectionHandler oldHandler = connHandler;
        connHandler = handler;
        return oldHandler;
    }

    /**
     * Carries one received message to a pool thread.
     */
    public class DataProcessor {
        private byte[] data;
        private Map properties;
        private Map outputProperties;
        private Reduction reduction;
        private Destination replyDest;
        private ConnectionHandler connHandler;
        
        public DataProcessor(byte[] data,
                             Map properties,
                             Map outputProperties,
                             Reduction reduction,
                             Destination replyDest,
                             ConnectionHandler connHandler)
        {
            this.data = data;
            this.properties = properties;
            this.outputProperties = outputProperties;
            this.reduction = reduction;
            this.replyDest = replyDest;
            this.connHandler = connHandler;
        }
        /**
         * Passes the outer transport's current handler, destinations and configuration, read at
         * the moment the job runs.
         */
        public void run() {
            processData(JmsTransport.this.connHandler, destinations, reduction, data, properties,
                        outputProperties, replyDest, jmsCfg);
        }
    }
    
    /**
     * Returns as soon as the message is queued on the pool; handling happens later on a pool
     * thread.
     */
    public void processData(byte[] data, 
                            Map properties, 
                            Map outputProperties,
                            Reduction reduction,
                            Destination replyDest) throws JMSException {
        reduction.getClass().getName();
        threadPool.job(new DataProcessor(data, properties, outputProperties,
                                         reduction, replyDest, connHandler));
    }

    /**
     * Finds the destination whose reduction delivered the message, wraps the message in a server
     * connection and dispatches it by its call method.
     */
    private static void processData(ConnectionHandler connHandler, 
                                    Vector destinations,
                                    Reduction reduction,
                                    byte[] data, 
                                    Map properties,
                                    Map outputProperties, 
                                    Destination replyDest,
                                    JMSConfig jmsCfg)
    {
        JMSServerConnection conn;
        
        // Without a handler the message cannot be served, so the job fails at once.
        if (connHandler == null)
            throw new RuntimeException("Connection handler is null, cannot handle received data");
        
        DestConfig destConfig = null;
        for (int i = 0; i < destinations.size(); i++) {
            destConfig = (DestConfig)destinations.elementAt(i);
            // Matching is by reference identity: start() gives every destination its own
            // reduction instance. If nothing matches, destConfig is left null.
            if (destConfig.reduction == reduction)
                break;
            destConfig = null;
        }        
        if (destConfig == null)
            throw new RuntimeException("Cannot find reduction. Only JMS transport can create instances of reductions");
        
        // A JMSException while building the server connection is logged and rethrown unchecked,
        // ending this job.
        try {
            conn = new JMSServerConnection(data, properties, outputProperties, 
                                           destConfig, destConfig.connection,
                                           replyDest,
                                           jmsCfg);
        } catch (JMSException e) {
            log.debug("", e);
            throw new RuntimeWrappedException(e.toString());
        }
            
        // The call method travels as an Integer message property; without it the message is
        // rejected.
        Integer callMethod = (Integer)properties.get("callMethod");
        if (callMethod == null) 
            throw new RuntimeException("Call method is null, cannot find the JMS property in the input message");                          
        
        TransportMethod method = TransportMethod.fromInt(callMethod);
        // Values 0 to 3 go to the post, get, put and delete handlers; any other value calls no
        // handler.
        switch(method.value()) {
        case 0:
            connHandler.handlePost(conn);
            break;
        case 1:
            connHandler.handleGet(conn);
            break;
        case 2:
            connHandler.handlePut(conn);
            break;
        case 3:            
            connHandler.handleDelete(conn);
            break;
        default:
            break;
        }      
    }
}
