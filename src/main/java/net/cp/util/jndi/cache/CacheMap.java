package net.cp.util.jndi.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most a fixed number of entries; when full, the least recently used entry is
 * dropped. Its methods synchronize on the map itself, as CachingDirContext's writers do.
 */
class CacheMap extends LinkedHashMap
{
    /** Largest number of entries kept */
    private final int maxEntries;

    public CacheMap(int maxEntries)
    {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    protected boolean removeEldestEntry(Map.Entry eldest)
    {
        return size() > maxEntries;
    }

    public synchronized Object get(Object key)
    {
        return super.get(key);
    }

    public synchronized Object put(Object key, Object value)
    {
        return super.put(key, value);
    }

    public synchronized Object remove(Object key)
    {
        return super.remove(key);
    }
}
