/*
 * Checks only that two calls in a row to CallIdGenerator.getUUID return 32-character strings that
 * differ.
 */
package com.garnetor.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CallIdGeneratorTest {

    @Test
    public void givesDistinctIdsOf32Characters() {
        String first = CallIdGenerator.getUUID();
        String second = CallIdGenerator.getUUID();
        assertEquals(32, first.length());
        assertEquals(32, second.length());
        assertNotEquals(first, second);
    }
}
