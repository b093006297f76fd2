/*
 * Parses and builds jms: URIs of the form in the class comment, keeping each part in its own field
 * and the decoded query in a parameter map. setURI splits the text on colons and hands the pieces
 * to parseURIProps and parseDest, which goes on through parseDestInfo, parseRest, parseFragment
 * and parseQuery; the query finally reaches setParameters, which also stores it in query. Both
 * constructors end by rebuilding contextPath and uriStr from the fields through createContextPath
 * and createUriStr. As a result, toExternalForm returns a regenerated string rather than the text
 * that was passed in.
 */
package com.garnetor.transport.jms;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.transport.URI;

/**
 * <code>JmsUri</code>
 *
 * Format: jms:[port=..;userinfo=..;serverid=..;durableId=..:]queue|topic::dest[(replyTo)]@factory[:path][#fragment][?query]
 */
public class JmsUri implements URI
{
	public static final String JMS_SCHEMA_PREFIX = "jms";
    protected String servicePath = null;
    protected String fragment = null;
    protected String query = null;
    protected String replyToName = null;
    protected String destName = null;
    protected String destFactoryName = null;
    protected String serverID = null;
    /**
     * -1 marks an absent port; createContextPath writes port= only for other values.
     */
    protected int port = -1;
    protected String userinfo = null;
    protected String contextPath = null;
    
    /**
     * True for a topic and false for a queue; parseDest and createContextPath map it to and from
     * the topic and queue keywords.
     */
    boolean subPub = false;

    private static final Category log = Category.getCategory("com.garnetor.transport.jms.JmsUri");

    protected String uriStr = null;
    
    /**
     * Maps each decoded parameter name to a String, or to an ArrayList of Strings once the name
     * occurs more than once; getParameter and getParameters read both shapes.
     */
    protected HashMap parameters = new HashMap();
    
    protected static final String QUEUE_TYPE = "queue";
    protected static final String TOPIC_TYPE = "topic";
    /**
     * Set only from a durableId property in the parsed text; createContextPath does not write it,
     * so toExternalForm does not carry it.
     */
    private String durableId;
    
    /**
     * Empty constructor
     */
    public JmsUri(){
    }
 	
    /**
     * Constructor of JmsUri
     */
    public JmsUri(int port, String userinfo, String serverID, boolean isTopicType, String destName, String replyToName, String destFactoryName, String path, String fragment, String query){

    	this.port = port;
    	this.userinfo = userinfo;
    	this.serverID = serverID;
    	this.subPub = isTopicType;
    	this.destName = destName;
    	this.replyToName = replyToName;
    	this.destFactoryName = destFactoryName;
    	this.servicePath = path;
    	this.fragment = fragment;
    	this.query = query;

        // The query is not split by the constructor's caller: setParameters decodes it into the
        // map and stores it in query again.
        contextPath = createContextPath(port, userinfo, serverID, subPub, destName, replyToName, destFactoryName); 
        uriStr = createUriStr(contextPath, path, fragment, query);
        setParameters(query);

    }

    protected String createUriStr(String contextPath, String path, String fragment, String query){
        StringBuffer retVal = new StringBuffer();
 // contextPath already ends with a colon, so the path follows it directly; e.g. context
 // 'queue::Q@F:' with path '/svc' and query 'a=1' gives 'jms:queue::Q@F:/svc?a=1'.
 retVal.append(JMS_SCHEMA_PREFIX + ":" + contextPath);
        if (path != null) retVal.append(path);
        if (fragment != null) retVal.append("#" + fragment);
        if (query != null) retVal.append("?" + query);
        return retVal.toString();
    }

     /**
     * Constructor of JmsUri; on a malformed URI all fields are reset.
     */
    public JmsUri( String uriStr) {
	   
        // setURI may have set some fields before it throws, which is why the handler below clears
        // every one of them; a non-numeric port raises NumberFormatException from parseURIProps
        // instead, which this catch does not cover.
        try{
            setURI(uriStr);
        }
        catch(java.net.MalformedURLException e){
            e.printStackTrace();
            log.error(e.toString());
            servicePath = null;
            fragment = null;
            query = null;
            replyToName = null;
            destName = null;
            destFactoryName = null;
            serverID = null;
            port = -1;
            userinfo = null;
            contextPath = null;
            subPub = false;
            uriStr = null;
            durableId = null;
            parameters.clear();
        }
    }

    /**
     * Used where the grammar requires another token; an exhausted tokenizer becomes a
     * MalformedURLException that names the missing part.
     */
    protected String getNextMandatoryToken(StringTokenizer st, String comment) throws MalformedURLException{
        if(!st.hasMoreTokens()) 
            throw new MalformedURLException("The URI doesn't contain " + comment);
        return st.nextToken();
    }
    
    /**
     * Optional counterpart that returns null when no token is left; the description argument is
     * not used.
     */
    protected String getNextToken(StringTokenizer st, String comment){
        if(!st.hasMoreTokens()) return null;
        return st.nextToken();
    }


    public void setURI( String uriStr) throws MalformedURLException {
       
        if(uriStr == null) throw new MalformedURLException("URI is null");
        
        StringTokenizer st = new StringTokenizer(uriStr, ":", true);
 
	String token = getNextMandatoryToken(st, "JMS prefix");
        
        if(!token.equals(JMS_SCHEMA_PREFIX)) 
            throw new MalformedURLException("The URI doesn't start with jms");
        // The tokenizer ended 'jms' at a delimiter, so this token can only be the colon and is
        // dropped unchecked.
        token = getNextMandatoryToken(st, " : after prefix");
        
	token = getNextMandatoryToken(st, "URI properties or URI type");

        // Without properties the type keyword follows the prefix directly; otherwise the
        // properties token comes first, then a colon, then the type.
        if(token.equals("topic") || token.equals("queue")){
            parseDest(st, token);
        }
        else{
            parseURIProps(token);
            getNextMandatoryToken(st, " colon before destination");  //colon
            token = getNextMandatoryToken(st, " URI type after destination"); //destination type
            parseDest(st, token);
        }
    
        // The rebuilt string puts properties in the fixed order port, userinfo, serverid with
        // lowercase names, so it can differ from the parsed text.
        contextPath = createContextPath(port, userinfo, serverID, subPub, destName, replyToName, destFactoryName); 
        this.uriStr = createUriStr(contextPath, servicePath, fragment, query);
    }  

    
    
    /** 
     * <code>createContextPath</code> method
     *
     * @return context path string
     */
    protected String createContextPath(int port, String userinfo, String serverID, boolean subPub, String destName, String replyToName, String destFactoryName){
        StringBuffer retVal = new StringBuffer();
        // firstProp tracks whether a ';' separator is needed before the next property.
        boolean firstProp = true;
        if(port != -1) {
            retVal.append("port=" + port);
            firstProp = false;
        }
        if(userinfo != null) {
            if(!firstProp) retVal.append(";");
            retVal.append("userinfo=" + userinfo);
            firstProp = false;
        }
        if(serverID != null) {
            if(!firstProp) retVal.append(";");
            retVal.append("serverid=" + serverID);
            firstProp = false;
        }
        
        // The ':' after the properties is written only if at least one was present; e.g. port 1,
        // server id s, queue Q, reply R and factory F give 'port=1;serverid=s:queue::Q(R)@F:', and
        // with no properties 'queue::Q(R)@F:'.
        if(!firstProp) retVal.append(":");
        if(!subPub)
            retVal.append(QUEUE_TYPE);
        else
            retVal.append(TOPIC_TYPE);
        retVal.append("::");
        retVal.append(destName);
        if(replyToName != null && !replyToName.equals(""))
	    retVal.append("(" + replyToName + ")");
        retVal.append("@");
        retVal.append(destFactoryName);
        retVal.append(":");
        
        return retVal.toString();
    }
    
    protected void parseURIProps(String props) throws MalformedURLException{
        // Names match case-insensitively, so serverid and serverID both set serverID; a segment
        // without '=' is skipped, an unknown name throws, and a repeated name overwrites the
        // earlier value.
        StringTokenizer st = new StringTokenizer(props, ";", false);
        String token = null;
        int eqi = -1; //equal sign index
        String propVal = null;
        String propName = null;

        while(st.hasMoreTokens()){
            token = st.nextToken();
            eqi = token.indexOf("=");
            if(eqi == -1)continue;

            propVal = token.substring(eqi + 1, token.length());
            propName = token.substring(0, eqi);
            if(propName.equalsIgnoreCase("port"))
                port = Integer.parseInt(propVal);
            else if(propName.equalsIgnoreCase("userinfo"))
                userinfo = propVal;
            else if(propName.equalsIgnoreCase("serverID"))
                serverID = propVal;
            else if(propName.equalsIgnoreCase("durableId"))
                durableId = propVal;
            else
                throw new MalformedURLException("Attribute " + propName + " has no sense in the JMS URI");
        }

    }
    
    protected void parseDestInfo(String info) throws MalformedURLException{
        // With '(', ')' and '@' returned as tokens, 'Q(R)@F' splits into Q, (, R, ), @, F; for
        // 'Q()@F' the token read as the reply name is ')', which leaves replyToName null.
        StringTokenizer st = new StringTokenizer(info, "()@", true);
       
        destName = getNextMandatoryToken(st, " destination name");
        String token = getNextToken(st, " replyTo left bracket or @");
        if(token != null && token.equals("(")){
            replyToName = getNextMandatoryToken(st, " reply to destination name or right replyTo bracket");  //replyTo dest
            if(!replyToName.equals(")")){
                token = getNextMandatoryToken(st, " right replyTo bracket");   
            }
            else replyToName = null;
            token = getNextMandatoryToken(st, " @");  
        }
        // token is null when the info ends after the destination name, e.g. 'Q'; that and any
        // token other than '@' are rejected.
        if(token == null || !token.equals("@")) throw new MalformedURLException("The destination information doesn't contain @ !");
        destFactoryName = getNextMandatoryToken(st, " detination factory name");    
    }
    
    protected void parseRest(String rest){
        // Splits the text after the factory colon on '#' and '?', keeping both as tokens:
        // '/svc#frag?a=1' gives /svc, #, frag, ?, a=1. A leading '#' or '?' means there is no
        // path, and the text never holds a ':', since the outer tokenizer split on colons.
        StringTokenizer st = new StringTokenizer(rest, "#?", true);
        String token = getNextToken(st, " # or ? or path");
        if(token.equals("#")){
            parseFragment(st);
        }
        else if(token.equals("?")){
            parseQuery(st);
        }
        else{
            servicePath = token;
            token = getNextToken(st, " rest after path");
            if(token == null) return;
            if(token.equals("#")){
                parseFragment(st);
            }
            else if(token.equals("?")){
                parseQuery(st);
            }
        }
    }
    
    protected void parseFragment(StringTokenizer st){
        String token = getNextToken(st, " fragment string");
        // A '#' at the very end leaves no fragment.
        if(token == null) return;
        if(token.equals("?")){
            parseQuery(st);
        }
        else{
            // The token after the fragment is taken to be the '?' separator and skipped, so
            // parseQuery reads the query that follows it.
            fragment = token;
            token = getNextToken(st, " character after fragment");
            parseQuery(st);
        }
    }
    
    protected void parseQuery(StringTokenizer st){   
        String token = getNextToken(st, " query string");
        // A trailing '?' with nothing after it leaves query and the parameters as they were.
        if(token == null) return;
        setParameters(token);
    }
    
    protected void parseDest(StringTokenizer st, String readToken) throws MalformedURLException{
        if(readToken.equals(TOPIC_TYPE))
            subPub = true;
        else if (readToken.equals(QUEUE_TYPE))
            subPub = false;
        else throw new MalformedURLException("The URI doesn't contain "+TOPIC_TYPE+" or "+QUEUE_TYPE+" keyword");

        // The two colons of '::' are consumed without checking their values.
        readToken = getNextMandatoryToken(st, " first colon of :: "); //first  :
        readToken = getNextMandatoryToken(st, " second colon of :: ");  //second :
        String queueInfo = getNextMandatoryToken(st, " queue info");

        parseDestInfo(queueInfo);
        // The destination part may end the URI; path, fragment and query then stay as they were.
        String token = getNextToken(st, " colon after destination info"); //colon
        if(token == null) return;
        token = getNextToken(st, " path#fragment?query");
        if(token == null) return;
        parseRest(token);
    }
    
    
    /**
     * Parses the query string; repeated keys are collected into a list.
     */
    protected void setParameters(String queryString){
        // Clearing first makes a new query replace earlier parameters rather than merge with them;
        // a null query empties the map but leaves query unchanged. E.g. 'a=1&a=2&b=x=y&c' gives a
        // -> [1, 2] and b -> 'x=y', since each pair splits at its first '=', and c is skipped.
        parameters.clear();
        if(queryString == null) return;
        StringTokenizer st = new StringTokenizer(queryString, "&");
        String pair = null;
        int eqi = -1;
        String key = null;
        String value = null;
        while(st.hasMoreTokens()){
            pair = st.nextToken();
            eqi = pair.indexOf("=");
            if(eqi == -1) continue;
            key = pair.substring(0, eqi);
            value = pair.substring(eqi + 1, pair.length());
            if(key != null)
                key = URLDecoder.decode(key);
            if(value != null)
                value = URLDecoder.decode(value);
            // The empty-key check runs after decoding, so a pair such as '=v' is dropped.
            if(key == null || key.equals("")) continue;
            // A repeated key turns the stored String into an ArrayList holding the first and the
            // new value; further repeats append to that list.
            if(parameters.containsKey(key)){
                Object o = parameters.get(key);
                if(o instanceof List){
                    ((List)o).add(value);
                }
                else{
                    ArrayList al = new ArrayList();
                    al.add(o);
                    al.add(value);
                    parameters.remove(key);
                    parameters.put(key, al);
                }
            }
            else{
                parameters.put(key, value);
            }
        }
        query = queryString; 
    }
    
    
    @Override
    public String toExternalForm(){
        return uriStr;
    }
    
    public String getContextPath(){
        return contextPath;
    }
    
    @Override
    public String getFragment(){
        return fragment;
    }
    
    public String getHost(){
        return null;
    }
    
    public String getParameter(String name){
        // For a repeated key only the first value is returned; an absent key gives null.
        Object o = parameters.get(name);
        if(o == null) return null;
        String retVal;
        if(o instanceof String)
            retVal = (String)o;
        else
            retVal = (String)((List)o).get(0);
        
        return retVal;
    }
    
    public String[] getParameters(String name){
        // An absent name gives null rather than an empty array, and a single value is wrapped in a
        // one-element array.
        if(!parameters.containsKey(name)) return null;
        
        Object o = parameters.get(name);        
        if(o instanceof String){
            return new String[] {(String)o};
        }
        else{
            return (String[])((List)o).toArray(new String[0]);
        }
    }
    
    public String getDestName(){
        return destName;
    }
   
    public String getReplyToName(){
        return replyToName; 
    }
    

    public String getServerSelector(){
    	return serverID;
    }
    
    public String getDestFactoryName(){
        return destFactoryName; 
    }
    
    public boolean isTopicType(){
        return subPub;
    }
    
  
    public boolean isQueueType(){
        return !subPub;
    }
    
    public Set getParameterNames(){
        // This is the map's live key set, so removing through it changes the parameters.
        return parameters.keySet();
    }
    
    @Override
    public String getQuery(){
        return query;
    }
    
    @Override
    public String getPath(){
        return servicePath;
    }
    
    
    /**
     * Reassembles path, fragment and query in URI order, returning null rather than an empty
     * string when none is set.
     */
    public String getLocation(){
        String retVal = "";
        if(servicePath != null) retVal += servicePath;
        if(fragment != null) retVal += "#" + fragment;
        if(query != null) retVal += "?" + query;
        return retVal.equals("") ? null : retVal;
    }
    
    @Override
    public int getPort(){
        return port;
    }
   
    @Override
    public String getUserinfo(){
        return userinfo;
    }
    
    public String getScheme(){
        return JMS_SCHEMA_PREFIX;
    }
    
	public String getDurableId() {
		return durableId;
	}
}
