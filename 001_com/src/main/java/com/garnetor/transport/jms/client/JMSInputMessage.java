package com.garnetor.transport.jms.client;

import com.garnetor.debug.Category;
import com.garnetor.transport.jms.JmsUri;
import com.garnetor.transport.jms.JmsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

import org.garnetor.transport.RawInputMessage;
import org.garnetor.transport.jms.JMSConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.transport.jms.JmsConstants;
import org.ixretia.transport.jms.Reduction;

/**
 * Response stream. In queue mode the reply is received lazily on a background thread. In topic
 * mode it has no body and carries only the status passed to subPubInit.
 */
public class JMSInputMessage extends RawInputMessage implements Runnable{

    private static final Category log = Category.getCategory("com.garnetor.transport.jms.client.JMSInputMessage");
    private Destination dest = null;
    private HashMap headers = null;
    private Set headNames = null;
    private long timeout;
    private JMSConfig jmsCfg;
    private Reduction reduction;
    private volatile boolean messageProcessed = false;
    private ConnectionFactory cFac;
    private String password;
    private String username;
    private JmsUri jmsUri;
    private volatile boolean isStarted = false;
    private String statusCode = null;
    private volatile boolean subPubInitialized = false;
    private boolean subPub = false;
    private volatile Thread receiverThread = null;
    private volatile boolean closed = false;
    /**
     * Why no reply came: the receive failed or timed out. Set before messageProcessed, and thrown
     * to the readers that wait for the reply.
     */
    private IOException failure = null;


    public JMSInputMessage(ConnectionFactory cFac, long timeout,
                           Destination dest, JMSConfig jmsCfg,
                           Reduction reduction, String username,
                           String password, JmsUri jmsUri) {
        super(null);
        this.cFac = cFac;
        this.timeout = timeout;
        this.dest = dest;
        this.jmsCfg = jmsCfg;
        this.reduction = reduction;
        this.username = username;
        this.password = password;
        this.jmsUri = jmsUri;
    }     

    public JMSInputMessage() {
        super(null);
        subPub = true;
        subPubInitialized = false;
    }

    /**
     * Double-checked so that at most one receiver thread is ever started. The thread is set before
     * isStarted, so a caller that sees isStarted also sees the thread it waits on.
     */
    public void startListening() {
        if (jmsUri.isTopicType()) {
            throw new RuntimeWrappedException("Unable to receive synchronous response over JMS topic");
        }

        if (isStarted) {
            return;
        }

        synchronized (this) {
            if (isStarted) {
                return;
            }
            receiverThread = new Thread(this);
            isStarted = true;
            receiverThread.start();
        }        
    }

    private void processMessage() throws IOException {
        if (!(cFac instanceof QueueConnectionFactory)) {
            throw new IOException(
                    "JMS transport is unable to provide synchronous messaging"
                            + " over JMS topics");
        }

        QueueConnection connection;

        try {
            if (username == null) {
                connection =
                        ((QueueConnectionFactory) cFac).createQueueConnection();
            } else {
                connection =
                        ((QueueConnectionFactory) cFac).createQueueConnection(username,
                                                                              password);
            }
        } catch (JMSException e) {
            throw new IOException("Cannot create JMS connection : "
                                  + e.toString());
        }
        // The connection is stopped and closed also when a step below fails.
        try {
            try {
                connection.start();
            }
            catch (JMSException e) {
                throw new IOException("Cannot start JMS connection : "
                                      + e.toString());
            }

            QueueSession session;

            try {
                session = connection.createQueueSession(false,
                                                        Session.AUTO_ACKNOWLEDGE);
            } catch (JMSException e) {
                throw new IOException("Cannot create JMS queue session : "
                                      + e.toString());
            }
            HashMap properties = new HashMap();

            // Unless setTimeout gave one: the configured value, or 15000 ms.
            if (timeout == -1 && jmsCfg != null) {
                timeout = jmsCfg.getClientTimeout();
            } else if (timeout == -1) {
                timeout = JmsConstants.DEFAULT_TIMEOUT;
            }
            byte[] data;

            try {
                properties.put("svrSel", jmsUri.getServerSelector());

                data =
                        reduction.receiveClientData(session, (Queue) dest, timeout,
                                                    properties);
            } catch (JMSException e) {
                throw new IOException("Exception occured when receiving data : "
                                      + e.toString());
            }
            // No reply within the timeout is a failure, which the readers are told.
            if (data == null) {
                throw new IOException("No JMS reply received within " + timeout + " ms");
            }
            setWrappedStream(new ByteArrayInputStream(data));
            String strHeaders = (String) properties.get("msgHdr");
            headers = JmsUtils.createHeaders(strHeaders);
            headNames = headers.keySet();

            statusCode = (String) properties.get("msgSC");

            // Waiters block on the monitor of this thread, the receiver. The flag is set under that
            // monitor, so a waiter cannot miss the wakeup.
            synchronized (Thread.currentThread()) {
                messageProcessed = true;
                Thread.currentThread().notifyAll();
            }
        } finally {
            try {
                connection.stop();
            } catch (JMSException ex) {
                log.debug("Cannot stop connection ", ex);
            }
            try {
                connection.close();
            } catch (JMSException ex) {
                log.debug("Cannot close connection ", ex);
            }
        }
        cFac = null;
    }

    /**
     * A failure wakes the waiting readers, who are given it.
     */
    public void run() {
        try {
            processMessage();
        } catch (IOException e) {
            failure = e;
            synchronized(Thread.currentThread()) {
                messageProcessed = true;
                Thread.currentThread().notifyAll();
            }
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * In topic mode this polls every second until subPubInit, so a notify sent before the wait
     * still ends the loop. A receive that failed or timed out is thrown, wrapped, to every reader;
     * so is an interrupt of the waiting reader.
     */
    protected void waitUntilMsg() {
        if (subPub) {
            while (!subPubInitialized) {                
                synchronized (this) {
                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeWrappedException(e);
                    }
                }
            }
            return;
        }

        startListening();

        // Read once, before the flag: a reader that finds the reply in may clear the field.
        Thread receiver = receiverThread;
        // The reply has already arrived, so there is no need to take the monitor.
        if (messageProcessed) {
            throwFailure();
            return;
        }

        synchronized (receiver) {
            while (!messageProcessed) {
                try {
                    receiver.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeWrappedException(e);
                }
            }
        }

        // Join so that the thread has stopped and closed its connection before this returns.
        try {
            receiver.join();
        } catch (InterruptedException e) {
            log.error("", e);
        }
        receiverThread = null;
        throwFailure();
    }

    private void throwFailure() {
        if (failure != null) {
            throw new RuntimeWrappedException(failure);
        }
    }

    public String getStringHeader(String name) throws IOException
    {
        waitUntilMsg();

        if (subPub) {
          if ("content-type".equals(name)) {
            // subPub always returns UTF8 encoded data
            return "text/xml;charset=UTF-8";
          } else {
            return null;
          }
        }
        // The name is upper-cased before lookup, so headers must be stored under upper-case keys.
        name = name.toUpperCase();

        return (String) headers.get(name);
    }

    public Set getHeaderNames() throws IOException
    {
      waitUntilMsg();

      return headNames;
    }

    public int getStatusCode() throws IOException
    {
      waitUntilMsg();
		
      // Defaults to 200 when the response has no status; a non-numeric value throws
      // NumberFormatException.
      if (statusCode != null) {
        return Integer.parseInt(statusCode);
      }

      return 200;
    }

    public int read() throws IOException
    {
        waitUntilMsg();
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read();
    }

    public int read(byte[] b) throws IOException
    {
        waitUntilMsg();
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        waitUntilMsg();
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        waitUntilMsg();

        if (subPub) {
            return 0;
        }

        return getWrappedStream().skip(n);
    }

    public int available() throws IOException
    {
      waitUntilMsg();

      if (subPub) {
        return 0;
      } else {
        return getWrappedStream().available();
      }
    }

    /**
     * Idempotent: only the first call releases anything. Topic mode holds no stream or thread to
     * release.
     */
    public void close() throws IOException
    {
        if (closed) {
            return;
        }
        synchronized(this) {
            if (closed) {
                return;
            }
            closed = true;
        }

        if (subPub) {
            return;
        }

        if (getWrappedStream() != null) {
            getWrappedStream().close();
        }
        // A receiver still waiting is interrupted: its receive fails, it closes its connection and
        // wakes the waiting readers.
        if ((null != receiverThread) && receiverThread.isAlive()) {
            receiverThread.interrupt();
        }
        receiverThread = null;

        try
        {
          reduction.stopResolving();
        }
        catch (NamingException e)
        {
          log.error("calling of stopResolving() method on reduction failed", e);
        }
    }

    public void mark(int readlimit)
    {
      waitUntilMsg();

      if (subPub) {
        return;
      }
      getWrappedStream().mark(readlimit);
    }

    public void reset() throws IOException
    {
        waitUntilMsg();
        if (subPub) {
            return;
        }
        getWrappedStream().reset();
    }

    public boolean markSupported()
    {
        waitUntilMsg();
        if (subPub) {
            return false;
        }
        return getWrappedStream().markSupported();
    }

    /**
     * Bounds the wait for the reply, in milliseconds, in place of the configured client timeout;
     * it takes effect if set before the receiver starts.
     */
    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Releases waitUntilMsg. notify wakes one waiter; any other waiter proceeds on its next
     * one-second poll.
     */
    public void subPubInit(int statusCode) {
        this.statusCode = Integer.toString(statusCode);
        subPubInitialized = true;
        synchronized (this)
        {
            this.notify();
        }

    }
}
