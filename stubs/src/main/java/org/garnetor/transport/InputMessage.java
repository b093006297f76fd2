// Stand-in for the web-services platform that loads this transport: an incoming message: its
// status, its headers and its body.
package org.garnetor.transport;

import java.io.IOException;
import java.util.Set;

public interface InputMessage {

    String getStringHeader(String name) throws IOException;

    Set getHeaderNames() throws IOException;

    int getStatusCode() throws IOException;

    byte[] readAllBytes() throws IOException;

    void close() throws IOException;
}
