// Stand-in for the web-services platform that loads this transport: an outgoing message: its
// status, its headers and its body, which goes out on close().
package org.garnetor.transport;

import java.io.IOException;

public interface OutputMessage {

    void setContentType(String type);

    void setStringHeader(String name, String value);

    void setStatusCode(int sc);

    void write(byte[] data) throws IOException;

    void close() throws IOException;
}
