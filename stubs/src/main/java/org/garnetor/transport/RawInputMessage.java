// Stand-in for the web-services platform that loads this transport: an incoming message read
// from a wrapped stream.
package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;

public abstract class RawInputMessage extends InputStream implements InputMessage {

    private InputStream wrappedStream;

    public RawInputMessage(InputStream wrappedStream) {
        this.wrappedStream = wrappedStream;
    }

    public InputStream getWrappedStream() {
        return wrappedStream;
    }

    public void setWrappedStream(InputStream wrappedStream) {
        this.wrappedStream = wrappedStream;
    }

    public int read() throws IOException {
        return wrappedStream.read();
    }
}
