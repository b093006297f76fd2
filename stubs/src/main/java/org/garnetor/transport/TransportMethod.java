// Stand-in for the web-services platform that loads this transport: a request method, numbered
// POST=0, GET=1, PUT=2, DELETE=3. Any other number gives a method of its own that no transport
// serves.
package org.garnetor.transport;

public final class TransportMethod {

    private static final String[] NAMES = {"POST", "GET", "PUT", "DELETE"};

    public static final TransportMethod POST = new TransportMethod(0);
    public static final TransportMethod GET = new TransportMethod(1);
    public static final TransportMethod PUT = new TransportMethod(2);
    public static final TransportMethod DELETE = new TransportMethod(3);

    private static final TransportMethod[] KNOWN = {POST, GET, PUT, DELETE};

    private final int value;

    private TransportMethod(int value) {
        this.value = value;
    }

    public static TransportMethod fromInt(int value) {
        return value >= 0 && value < KNOWN.length ? KNOWN[value] : new TransportMethod(value);
    }

    public int value() {
        return value;
    }

    public String toString() {
        return value >= 0 && value < NAMES.length ? NAMES[value] : "METHOD " + value;
    }
}
