/*
 * Checks that CacheMap(2) evicts by access order: reading a makes b the eldest, so adding c drops
 * b and keeps a.
 */
package net.cp.util.jndi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class CacheMapTest
{
    @Test
    public void dropsTheLeastRecentlyUsedEntryPastItsBound()
    {
        Map map = new CacheMap(2);
        map.put("a", "1");
        map.put("b", "2");
        map.get("a");
        map.put("c", "3");
        assertEquals(2, map.size());
        assertNull(map.get("b"));
        assertEquals("1", map.get("a"));
    }
}
