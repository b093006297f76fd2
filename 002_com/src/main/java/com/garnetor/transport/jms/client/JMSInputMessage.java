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
 * The JMSInputMessage represent client side view of 
 * JMSConnection incoming message stream.
 */


public class JMSInputMessage extends RawInputMessage implements Runnable {
    
    private static final Category log = 
        Category.getCategory("com.garnetor.transport.jms.client.JMSInputMessage");
    
    private Destination dest = null;
    
    /**  HashMap which serves as storage for incoming
     * name/value pairs representing headers. */ 
    private HashMap headers = null;
    
    private Set headNames = null;
       
    /**
     * Written by the receiver thread and read by callers of waitUntilMsg, hence volatile.
     */
    private volatile boolean messageProcessed = false;

    private long timeout;
    
    private ConnectionFactory cFac;

    private String password;

    private String username;
    
    private JmsUri jmsUri;

    /**
     * Ensures at most one receiver thread is started per message.
     */
    private volatile boolean isStarted = false;
    
    private String statusCode = null;
    
    /**
     * Set by subPubInit when the published request has been sent or has failed. Readers in publish
     * mode poll for it.
     */
    private volatile boolean subPubInitialized = false;
    
    private boolean subPub = false;
    
    private JMSConfig jmsCfg;
    
    private Reduction reduction;
    
    /**
     * Also serves as the monitor on which readers wait for the reply.
     */
    private volatile Thread receiverThread = null;
    
    private volatile boolean closed = false;
    
    /**
     * Why no reply came: the receive failed or timed out. Set before messageProcessed, and thrown
     * to the readers that wait for the reply.
     */
    private IOException failure = null;
    
    /**
     * Request/reply mode. Nothing is received until the first header, status or body access calls
     * waitUntilMsg.
     */
    public JMSInputMessage(ConnectionFactory cFac, long timeout, Destination dest,
                    JMSConfig jmsCfg, Reduction reduction, String username,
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

    /**
     * The constructor sets the subPub flag to true.
     */
    public JMSInputMessage() {
        // Publish mode has no body. Every read reports end of stream, and only the status from
        // subPubInit is meaningful.
        super(null);
        subPub = true;
        subPubInitialized = false;
    }

    /**
     * A topic URI is rejected before any thread starts. The check of isStarted is repeated under
     * the lock, so two concurrent callers start only one receiver, and the receiver is set before
     * isStarted, so a caller that sees isStarted also sees the thread it waits on.
     */
    public void startListening() {
        if (jmsUri.isTopicType()) {
            throw new RuntimeWrappedException("Unable to receive synchronous" +
                                              " response over JMS topic");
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
    
    /**
     * Opens a dedicated queue connection, receives one reply with its headers and status, wakes
     * waiting readers, then stops and closes the connection, which is closed too when a step
     * fails. No reply within the timeout is a failure.
     */
    private void processMessage() throws IOException {
        if (cFac instanceof QueueConnectionFactory) {
            QueueConnection connection = null;
            try {
                if (username == null) {
                    connection = ((QueueConnectionFactory)cFac).
                        createQueueConnection();
                } else {
                    connection = ((QueueConnectionFactory)cFac).
                        createQueueConnection(username, password);
                }
            } catch (JMSException e) {
                throw new IOException("Cannot create JMS connection : " + 
                                      e.toString());
            } 
            try {
                try {
                    connection.start();
                } catch (JMSException e) {
                    throw new IOException("Cannot start JMS connection : " + 
                                          e.toString());
                }
                QueueSession session = null;
                try {
                    // Non-transacted session.
                    session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                } catch (JMSException e) {
                    throw new IOException("Cannot create JMS queue session : " + 
                                          e.toString());
                }
                byte[] data;
                HashMap properties = new HashMap();
                // Unless setTimeout gave one, the receive timeout comes from the configuration, or
                // 15000 ms without one.
                if (timeout == -1 && jmsCfg != null) {
                    timeout = jmsCfg.getClientTimeout();
                } else if (timeout == -1) {
                   timeout = JmsConstants.DEFAULT_TIMEOUT;
                }
                try {
                    // The map works in both directions. The server selector goes in, and after the
                    // receive "msgHdr" and "msgSC" are read back from it.
                    properties.put("svrSel", jmsUri.getServerSelector());
                    data = reduction.receiveClientData(session,
                                                       (Queue)dest, timeout,
                                                       properties);
                } catch (JMSException e) {
                    throw new IOException("Exception occured when receiving data" +
                                          " : " + e.toString());
                }
                // No reply within the timeout leaves no data, and the readers are told so.
                if ( data == null ) {
                    throw new IOException("No JMS reply received within " + timeout + " ms");
                }
                setWrappedStream(new ByteArrayInputStream(data));
            
                String strHeaders = (String)properties.get("msgHdr");
                headers = JmsUtils.createHeaders(strHeaders);
                headNames = headers.keySet();
                statusCode = (String) properties.get("msgSC");
                // The flag is set only after the headers, names and status are stored, so a woken
                // reader sees all of them. The notify uses the same monitor that waitUntilMsg waits
                // on: this thread, the receiver.
                synchronized (Thread.currentThread()) {
                    messageProcessed = true;
                    Thread.currentThread().notifyAll();
                }
            
            } finally {
                // Stop and close errors are only logged, because the reply has already been
                // handed to readers, or the failure is thrown on.
                try {
                    connection.stop();
                } catch (JMSException e) {
                    log.debug("Cannot stop connection ", e);
                }
                try {
                    connection.close();
                } catch (JMSException e) {
                    log.debug("Cannot close connection ", e);
                }    
            }
            // Dropping the factory means a second call falls into the topic branch and throws, so
            // the reply is received only once.
            cFac = null;
            
        } else {
            throw new IOException("JMS transport is unable to provide " +
                                  "synchronous messaging over JMS topics");
        }
         
    }
    /**
     * Body of the receiver thread. An IOException wakes the waiting readers, who are given it, and
     * ends the thread wrapped in a RuntimeWrappedException.
     */
    public void run() {
        try {
            processMessage();
        } catch (IOException e) {
            failure = e;
            synchronized (Thread.currentThread()) {
                messageProcessed = true;
                Thread.currentThread().notifyAll();
            }
            throw new RuntimeWrappedException(e);
        }
    }
    

    /**
     * Publish mode polls once a second until subPubInit has run. Queue mode starts the receiver if
     * needed, blocks until the reply is processed, then joins the thread and clears the reference.
     * A receive that failed or timed out is thrown, wrapped, to every reader; so is an interrupt
     * of the waiting reader.
     */
    protected void waitUntilMsg() {
        if (subPub) {
            while (!subPubInitialized) {
                synchronized (this) {
                    try {
                        wait(1000);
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
       // Once the reply is in, later calls skip the waiting.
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
    
    /**
     * Returns hader value based on given header name. 
     *
     * @param name the header name.
     * @return the header value or null if this header is undefined. 
     *
     * @exception IOException
     */    
    public String getStringHeader(String name) throws IOException {
        waitUntilMsg();
        if (subPub) {
            // This is an exact, case-sensitive match on "content-type". Every other header is null
            // in publish mode.
            if ("content-type".equals(name)) {
                return "text/xml;charset=UTF-8";
            }
            return null;
        }
        // The lookup key is upper-cased, so "Content-Type" and "content-type" find the same entry.
        name = name.toUpperCase();
        return (String)headers.get(name);
    }

    /**
     * Returns a set of all available header names.
     *
     * @return set of header names.
     *
     * @exception IOException
     */
    public Set getHeaderNames() throws IOException{
        waitUntilMsg();
        return headNames;
    }

    
    /**
     * Returns status code.
     *
     * @return status code
     * @exception IOException
     */

    public int getStatusCode() throws IOException{
        waitUntilMsg();
        // A missing status means 200. A status that is not numeric throws NumberFormatException.
        // In publish mode the value is 202 or 500 from subPubInit.
        if (statusCode != null) {
            return Integer.parseInt(statusCode);
        } else {
            return 200;
        }
    }


    /**
     * Reads the next byte of data from the input stream.  The value
     * byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value
     * <code>-1</code> is returned.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached. 
     */     
    public int read() throws IOException{
        waitUntilMsg();
        // Publish mode has no body, so this is always end of stream.
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read();
    }

    /**
     * Reads some number of bytes from the input stream and stores them into
     * the buffer array <code>b</code>. The number of bytes actually read is
     * returned as an integer.  This method blocks until input data is
     * available, end of file is detected, or an exception is thrown.
     *
     * <p> If the length of <code>b</code> is zero, then no bytes are read and
     * <code>0</code> is returned; otherwise, there is an attempt to read at
     * least one byte. If no byte is available because the stream is at the
     * end of the file, the value <code>-1</code> is returned; otherwise, at
     * least one byte is read and stored into <code>b</code>.
     *
     * <p> The first byte read is stored into element <code>b[0]</code>, the
     * next one into <code>b[1]</code>, and so on. The number of bytes read is,
     * at most, equal to the length of <code>b</code>. Let <i>k</i> be the
     * number of bytes actually read; these bytes will be stored in elements
     * <code>b[0]</code> through <code>b[</code><i>k</i><code>-1]</code>,
     * leaving elements <code>b[</code><i>k</i><code>]</code> through
     * <code>b[b.length-1]</code> unaffected.
     *
     * <p> If the first byte cannot be read for any reason other than end of
     * file, then an <code>IOException</code> is thrown. In particular, an
     * <code>IOException</code> is thrown if the input stream has been closed.
     *
     * <p> The <code>read(b)</code> method for class <code>InputStream</code>
     * has the same effect as:<pre>
     * read(b, 0, b.length) </pre>
     *
     * @param      b   the buffer into which the data is read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException  if an I/O error occurs. 
     * @see        java.io.InputStream#read(byte[], int, int) 
     */   
    public int read(byte[] b) throws IOException{
        waitUntilMsg();
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read(b);
    }

    /**
     * Reads up to <code>len</code> bytes of data from the input stream into
     * an array of bytes.  An attempt is made to read as many as
     * <code>len</code> bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.
     *
     * <p> This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.
     *
     * <p> If <code>len</code> is zero, then no bytes are read and
     * <code>0</code> is returned; otherwise, there is an attempt to read at
     * least one byte. If no byte is available because the stream is at end of
     * file, the value <code>-1</code> is returned; otherwise, at least one
     * byte is read and stored into <code>b</code>.
     *
     * <p> The first byte read is stored into element <code>b[off]</code>, the
     * next one into <code>b[off+1]</code>, and so on. The number of bytes read
     * is, at most, equal to <code>len</code>. Let <i>k</i> be the number of
     * bytes actually read; these bytes will be stored in elements
     * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
     * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
     * <code>b[off+len-1]</code> unaffected.
     *
     * <p> In every case, elements <code>b[0]</code> through
     * <code>b[off]</code> and elements <code>b[off+len]</code> through
     * <code>b[b.length-1]</code> are unaffected.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset in array <code>b</code>
     *                   at which the data is written.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException  If the first byte cannot be read for any reason
     * other than end of file, or if the input stream has been closed. 
     *
     * @see        java.io.InputStream#read() 
     */   
    public int read(byte[] b, int off, int len) throws IOException{
        waitUntilMsg();
        if (subPub) {
            return -1;
        }
        return getWrappedStream().read(b, off, len);
    }

    
    /**
     * Skips <code>n</code> bytes of input from this input stream. Fewer
     * bytes might be skipped if the end of the input stream is reached.
     *
     * @param      n   the number of bytes to be skipped.
     * @return     the actual number of bytes skipped.
     * @exception  IOException  if an I/O error occurs.
     */  
    public long skip(long n) throws IOException{
        waitUntilMsg();
        if (subPub) {
            return 0;
        }
        return getWrappedStream().skip(n);
    }

    /**
     * Returns the number of bytes that can be read (or skipped over) from
     * this input stream without blocking by the next caller of a method for
     * this input stream.
     *
     * @return     the number of bytes that can be read from this input stream
     *             without blocking.
     * @exception  IOException  if an I/O error occurs.
     */  
    public int available() throws IOException{
        waitUntilMsg();
        if (subPub) {
            return 0;
        }
        return getWrappedStream().available();
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */  
    public void close() throws IOException {
        // The check is repeated under the lock, so only the first of several concurrent callers
        // performs the close.
        if (closed) {
            return;
        }
        if (!closed) {
            synchronized (this) {
                if (!closed) {
                    closed = true;
                } else {
                    return;    
                }
            }
        }
        // Publish mode holds no stream, thread or resolver to release.
        if (subPub) {
            return;
        }
        if (getWrappedStream() != null) {
            getWrappedStream().close();
        }
        // A receiver still waiting for the reply, for example when closing before reading, is
        // interrupted: its receive fails, it closes its connection and wakes the waiting readers.
        if (receiverThread != null && receiverThread.isAlive()) {
            receiverThread.interrupt();
        }
        receiverThread = null;
        // A naming failure while stopping resolution is logged, not thrown, so close still
        // completes.
        try {
            reduction.stopResolving();
        } catch (NamingException e) {
            log.error("calling of stopResolving() method on reduction failed", 
                         e);
        }
    }

    /**
     * Marks the current position in the input stream. A subsequent call to
     * the <code>reset</code> method repositions this stream at the last marked
     * position so that subsequent reads re-read the same bytes.
     *
     * <p> The <code>readlimit</code> arguments tells this input stream to
     * allow that many bytes to be read before the mark position gets
     * invalidated.
     *
     * @param   readlimit   the maximum limit of bytes that can be read before
     *                      the mark position becomes invalid.
     * @see     java.io.InputStream#reset()
     */  
    public void mark(int readlimit) { 
        waitUntilMsg();
        if (subPub) {
            return;
        }
        getWrappedStream().mark(readlimit);
    }

    /**
     * Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     *
     * @exception  IOException  if this stream has not been marked or if the
     *               mark has been invalidated. 
     * @see     java.io.InputStream#mark(int)
     */     
    public void reset() throws IOException { 
        waitUntilMsg();
        if (subPub) {
            return;
        }
        getWrappedStream().reset(); 
    }

    /**
     * Tests if this input stream supports the <code>mark</code> and
     * <code>reset</code> methods.
     *
     * @return  <code>true</code> if this stream supports the mark and reset
     * method; <code>false</code> otherwise.
     * @see     java.io.InputStream#mark(int)
     * @see     java.io.InputStream#reset()
     */
    public boolean markSupported() { 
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
     * Called from the output message's close with 202 on success or 500 on failure. The status is
     * written before the volatile flag, so a poller that sees the flag also sees the status. The
     * notify wakes it before its one-second poll ends.
     */
    public void subPubInit(int statusCode) {
        this.statusCode = Integer.toString(statusCode);
        this.subPubInitialized = true;
        synchronized (this) {
            notify();
        }
    }
        
}
