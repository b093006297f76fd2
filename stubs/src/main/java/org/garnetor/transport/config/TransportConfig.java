// Stand-in for the web-services platform that loads this transport: the base of every
// transport's configuration.
package org.garnetor.transport.config;

public interface TransportConfig {
}
