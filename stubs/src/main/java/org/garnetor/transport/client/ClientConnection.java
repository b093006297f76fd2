// Stand-in for the web-services platform that loads this transport: one call over a transport:
// the request goes out through the output message, the reply comes in through the input message.
package org.garnetor.transport.client;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;

public interface ClientConnection {

    InputMessage getInputMessage();

    OutputMessage getOutputMessage();
}
