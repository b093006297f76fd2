// Stand-in for the web-services platform that loads this transport: the interface through which
// it loads, starts, serves and calls a transport.
package org.garnetor.transport;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public interface Transport {

    int getType();

    String getLocalPath(URI endpoint);

    Endpoint[] getAbsolutePath(String path);

    Set getMethods();

    void start(URI endpoint);

    void stop();

    void load(Configurable config);

    boolean isStarted();

    void destroy();

    ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException;

    ConnectionHandler setHandler(ConnectionHandler handler);
}
