package org.ixretia.transport.jms;

/**
 * This class contains constants which are required for proper JMS communication.
 * <em>MSG_HDR</em> is a List of headers which will be included into JMS
 * communication. It can be filled by next kind of info: callid, type of message, callmethod, etc...
 */
public interface JmsConstants {
    /**
     * These names are JMS property keys shared by client and server; changing one breaks the other
     * side.
     */
    String MSG_TYPE = "type";
    String TYPE_REQUEST = "req";
    String TYPE_RESPONSE = "resp";  
    String MSG_CALLID = "callid";
    String CALL_METHOD = "callMethod";
    String MSG_HDR = "msgHdr";
    String MSG_CLIENT_ADDRESS = "msgCAddr";

    String MSG_CLIENT_URI_PATH = "msgPath";
    String MSG_CLIENT_URI_FRAGMENT = "msgFrg";
    String MSG_CLIENT_URI_QUERY = "msgQuery";   
    String MSG_CLIENT_URI_USERINFO = "msgUserinfo";  
    String MSG_CLIENT_URI_PORT = "msgPort";
    String MSG_CLIENT_URI_REPLY_NAME = "msgReplName";
       
    String MSG_SC = "msgSC";
       
    String SERVER_SELECTOR = "svrSel";                

    /**
     * Milliseconds: 5000 is five seconds, and the 15000 timeout below is fifteen.
     */
    int DEFAULT_TIME_TO_LIVE = 5000;
    int DEFAULT_PRIORITY = 5;
    int DEFAULT_TIMEOUT = 15000;
    String DEFAULT_REDUCTION = "com.garnetor.transport.jms.JndiReduction";
    String TOPIC_TYPE = "topic";
    String QUEUE_TYPE = "queue";
    
    String DELIVERY_MODE_NON_PERSISTENT = "non-persistent";
    String DELIVERY_MODE_PERSISTENT = "persistent";
    /**
     * An unset delivery mode therefore means non-persistent messages.
     */
    String DEFAULT_DELIVERY_MODE = DELIVERY_MODE_NON_PERSISTENT;
    String JMS_REDUCTION_CLASS = "jms.reduction.class";    
 }
