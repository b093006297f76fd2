// Stand-in for the web-services platform that loads this transport: an outgoing message written
// to a wrapped stream.
package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

public abstract class RawOutputMessage extends OutputStream implements OutputMessage {

    private final OutputStream wrappedStream;

    public RawOutputMessage(OutputStream wrappedStream) {
        this.wrappedStream = wrappedStream;
    }

    public OutputStream getWrappedStream() {
        return wrappedStream;
    }

    public void write(int b) throws IOException {
        wrappedStream.write(b);
    }
}
