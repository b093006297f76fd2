// Stand-in for the web-services platform that loads this transport: one received request: the
// request as the input message, the reply as the output message.
package org.garnetor.transport.server;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;

public interface ServerConnection {

    InputMessage getInputMessage();

    OutputMessage getOutputMessage();

    URI getURI();

    String getRemoteAddress();
}
