// Stand-in for the web-services platform that loads this transport: a piece of configuration
// that answers as the given configuration interface, or null where it holds none.
package org.garnetor.config;

public interface Configurable {

    Object narrow(Class type);
}
