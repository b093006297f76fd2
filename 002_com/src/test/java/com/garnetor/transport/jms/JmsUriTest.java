/*
 * Tests how JmsUri parses and renders strings of the form
 * jms:[params:]type::dest[(reply)]@factory[:path][#fragment][?query], how it builds from separate
 * parts, and that malformed strings leave every field unset instead of throwing.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JmsUriTest {

    @Test
    public void parsesEveryPart() {
        // durableId is parsed, but toExternalForm below leaves it out.
        JmsUri uri = new JmsUri("jms:port=5;userinfo=bob;serverid=s1;durableId=d1:queue::Q(R)@F:svc#frag?a=1&a=2&b=x%20y");
        assertEquals(5, uri.getPort());
        assertEquals("bob", uri.getUserinfo());
        assertEquals("s1", uri.getServerSelector());
        assertEquals("d1", uri.getDurableId());
        assertTrue(uri.isQueueType());
        assertEquals("Q", uri.getDestName());
        assertEquals("R", uri.getReplyToName());
        assertEquals("F", uri.getDestFactoryName());
        assertEquals("svc", uri.getPath());
        assertEquals("frag", uri.getFragment());
        // The query is kept raw, while getParameter decodes it ("x%20y" gives "x y") and returns
        // the first of repeated values.
        assertEquals("a=1&a=2&b=x%20y", uri.getQuery());
        assertArrayEquals(new String[] {"1", "2"}, uri.getParameters("a"));
        assertEquals("1", uri.getParameter("a"));
        assertEquals("x y", uri.getParameter("b"));
        assertEquals("jms:port=5;userinfo=bob;serverid=s1:queue::Q(R)@F:svc#frag?a=1&a=2&b=x%20y",
                     uri.toExternalForm());
    }

    @Test
    public void parsesATopicWithNothingAfterTheFactory() {
        JmsUri uri = new JmsUri("jms:topic::news@TopicConnectionFactory");
        assertTrue(uri.isTopicType());
        assertEquals("news", uri.getDestName());
        assertEquals("TopicConnectionFactory", uri.getDestFactoryName());
        assertNull(uri.getReplyToName());
        assertNull(uri.getPath());
        assertEquals(-1, uri.getPort());
    }

    @Test
    public void aBareHashAtTheEndLeavesNoFragment() {
        // A '#' with nothing after it gives a null fragment, and the rendered form drops the '#'.
        JmsUri uri = new JmsUri("jms:queue::Q@F:svc#");
        assertEquals("svc", uri.getPath());
        assertNull(uri.getFragment());
        assertEquals("jms:queue::Q@F:svc", uri.toExternalForm());
    }

    @Test
    public void buildsFromItsParts() {
        // The arguments run port, userinfo, serverid, topic flag, destination, reply name,
        // factory, path, fragment, query; null parts are left out, so no userinfo, no "(reply)"
        // and no "#" appear.
        JmsUri uri = new JmsUri(7, null, "s1", true, "T", null, "F", "p", null, "k=v");
        assertEquals("jms:port=7;serverid=s1:topic::T@F:p?k=v", uri.toExternalForm());
        assertEquals("v", uri.getParameter("k"));
        // Parsing the rendered form and rendering it again must give the same string.
        JmsUri parsed = new JmsUri(uri.toExternalForm());
        assertEquals(uri.toExternalForm(), parsed.toExternalForm());
        assertTrue(parsed.isTopicType());
    }

    @Test
    public void aMalformedUriLeavesNothingSet() {
        // Each string breaks a different rule: the wrong scheme, no "@factory", an unknown
        // parameter name, and an unknown type.
        String[] malformed = {"http:queue::Q@F", "jms:queue::Q", "jms:color=red:queue::Q@F", "jms:pipe::Q@F"};
        for (int i = 0; i < malformed.length; i++) {
            JmsUri uri = new JmsUri(malformed[i]);
            assertNull(malformed[i], uri.toExternalForm());
            assertNull(malformed[i], uri.getDestName());
            assertFalse(malformed[i], uri.isTopicType());
        }
    }
}
