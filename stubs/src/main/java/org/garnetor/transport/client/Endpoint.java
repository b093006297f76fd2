// Stand-in for the web-services platform that loads this transport: the address at which a
// transport serves, as a URI string with a scheme.
package org.garnetor.transport.client;

import java.net.MalformedURLException;

public class Endpoint {

    private final String uri;

    public Endpoint(String uri) throws MalformedURLException {
        if (uri == null || uri.indexOf(':') < 1) {
            throw new MalformedURLException("Not an endpoint URI: " + uri);
        }
        this.uri = uri;
    }

    public String toString() {
        return uri;
    }
}
