package com.garnetor.transport.jms;

import java.util.HashMap;
import java.util.Vector;

/**
 * Carries message headers in the msgHdr JMS property: one String of "name=value" entries, one
 * entry a line, since a header value may hold '=' and ';' but no line break.
 */
public final class JmsUtils {

    private static final String SEPARATOR = "\n";

    private JmsUtils() {
    }

    /**
     * Joins the "name=value" entries collected by setStringHeader; null when there are none.
     */
    public static String createHeaderString(Vector headers) {
        if (headers.isEmpty()) {
            return null;
        }
        return String.join(SEPARATOR, headers);
    }

    /**
     * Splits a header string into a map from upper-cased name to value, each entry at its first
     * '='; an empty map for null.
     */
    public static HashMap createHeaders(String headerString) {
        HashMap headers = new HashMap();
        if (headerString == null) {
            return headers;
        }
        String[] entries = headerString.split(SEPARATOR);
        for (int i = 0; i < entries.length; i++) {
            int eqi = entries[i].indexOf('=');
            if (eqi != -1) {
                headers.put(entries[i].substring(0, eqi).toUpperCase(), entries[i].substring(eqi + 1));
            }
        }
        return headers;
    }
}
