// Stand-in for the web-services platform that loads this transport: what serves the requests
// that a transport receives, one method for each request method.
package org.garnetor.transport.server;

public interface ConnectionHandler {

    void handlePost(ServerConnection conn);

    void handleGet(ServerConnection conn);

    void handlePut(ServerConnection conn);

    void handleDelete(ServerConnection conn);
}
