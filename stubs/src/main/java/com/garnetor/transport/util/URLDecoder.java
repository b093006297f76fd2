// Stand-in for the web-services platform that loads this transport: its URL decoder, handing
// on to the JDK's (UTF-8).
package com.garnetor.transport.util;

import java.nio.charset.StandardCharsets;

public final class URLDecoder {

    private URLDecoder() {
    }

    public static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
