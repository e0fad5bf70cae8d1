/*
 * Creates 5001 UUID instances in a row, checking that each differs from the one before it. All of
 * their strings must be distinct, and the string form is 36 characters long.
 */
package net.cp.util.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UUIDTest
{
    @Test
    public void instancesAreDistinct()
    {
        Set strings = new HashSet();
        UUID previous = UUID.getInstance();
        strings.add(previous.toString());
        for (int i = 0; i < 5000; i++)
        {
            UUID next = UUID.getInstance();
            assertFalse(next.equals(previous));
            strings.add(next.toString());
            previous = next;
        }
        assertEquals(5001, strings.size());
        assertEquals(36, previous.toString().length());
    }
}
