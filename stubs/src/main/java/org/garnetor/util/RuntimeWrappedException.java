// Stand-in for the web-services platform that loads this transport: an unchecked exception
// that carries a message or wraps a cause.
package org.garnetor.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
