// Stand-in for the web-services platform that loads this transport: an endpoint address.
package org.garnetor.transport;

public interface URI {

    String toExternalForm();

    String getFragment();

    String getQuery();

    String getPath();

    int getPort();

    String getUserinfo();
}
