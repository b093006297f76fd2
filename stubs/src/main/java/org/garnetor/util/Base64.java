// Stand-in for the web-services platform that loads this transport: its Base64 encoder,
// handing on to the JDK's; lineBreaks selects the MIME form with line breaks.
package org.garnetor.util;

public final class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder())
                .encodeToString(data);
    }
}
