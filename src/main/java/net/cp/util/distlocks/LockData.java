package net.cp.util.distlocks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.cp.util.log.Log;

/**
 Locks are blocking (and held in local memory);
 requests for locks are blocking, and are queued
 locally until a request can be satisfied.

 <pre>
 Internal Data Structure
 --------------------------------------
 |
 |
 |  LockID1
 |     Locks: List
 --> |  ...
 |     Waiting: Request, Request, ...
 |  ...
 |     Waiting: empty
 |  LockIDN
 |
 |  ...
 --------------------------------------
 </pre>
*/
class LockData
{
    private static final Log log = Log.getInstance(LockData.class);

    /**
     An entry stores the complete lock data for
     a particular resource. It is sent whole to the manager
     that owns its resource after a rebalance.
    */
    public static class Entry
    implements Serializable
    {
        /**
         * The entry keeps the key it is stored under, so add and removeEntry need no separate ID.
         */
        final String resourceID;
        private Set locks;
        private RequestQueue pending;

        private Entry(String resourceID)
        {
            this.resourceID = resourceID;
            locks = new HashSet();
            pending = new RequestQueue();
        }
    }

    /**
     Maps resource IDs to their lock entries.
    */
    private Map entries = new HashMap();

    // ----------------------------------------------------------------------
    // Conviencence methods
    // ----------------------------------------------------------------------
    /**
     Transfer an entry to this LockData instance,
     assuming no entry (and therefore no lock data) currently
     exists for its resourceID.
    */
    void add(Entry entry)
    {
        // Replaces any existing entry for the same ID, together with its locks and waiting
        // requests.
        entries.put(entry.resourceID,entry);
    }
    /**
     Get an iterator over the Entry instances for this LockData.
    */
    Iterator iterator()
    {
        return entries.values().iterator();
    }
    /**
     Gets a RequestQueue for the specified resource.<br>
     If one does not currently exist,
     an empty queue is created and cached, 
     <i>so this method always returns a queue.</i>.
    */
    RequestQueue getQueueFor(String resourceID)
    {
        // A lookup alone can add an empty entry to the map, since getEntry creates one when none
        // exists.
        return getEntry(resourceID).pending;
    }
    /**
     Gets the set of locks for the specified resource.<br>
     If one does not currently exist,
     an empty set is created and cached,
     <i>so this method always returns a set.</i>.
    */
    Set getLocksFor(String resourceID)
    {
        return getEntry(resourceID).locks;
    }
    /**
     Removes a lock from its entry.
     If the entry's request queue and lock set
     are empty, then the entire entry is removed
     from the internal datasystem.

     @return True if the lock was present and removed;
     false otherwise.
    */
    boolean removeLock(Lock l)
    {
        // An unknown ID gets a new entry here, which the emptiness check below can drop again.
        Entry e = getEntry(l.resourceID);
        boolean result = e.locks.remove(l);
        if(e.locks.isEmpty() && e.pending.isEmpty())
        {
            removeEntry(e);
        }
        return result;
    }
    /**
     Removes a lock request from its entry.
     If the entry's request queue and lock set
     are empty, then the entire entry is removed
     from the internal datasystem.

     @return True if the request was present and removed;
     false otherwise.
    */
    boolean removeRequest(LockRequest r)
    {
        // Same cleanup rule as removeLock: the entry goes once it holds neither locks nor waiting
        // requests.
        Entry e = getEntry(r.resourceID);
        boolean result = e.pending.remove(r);
        if(e.locks.isEmpty() && e.pending.isEmpty())
        {
            removeEntry(e);
        }
        return result;
    }
    // ----------------------------------------------------------------------
    // Private helper methods
    // ----------------------------------------------------------------------
    /**
     Gets the entry for a given resourceID,
     creating an empty one if none exists.
    */
    private Entry getEntry(String resourceID)
    {
        Entry e = (Entry)entries.get(resourceID);
        if(null == e)
        {
            e = new Entry(resourceID);
            entries.put(resourceID,e);
        }
        return e;
    }
    /**
     Remove a blank entry from internal datasystem.
     May have no side-effects if no such entry exists.
    */
    private void removeEntry(Entry e)
    {
        // Any code still holding this Entry gets a NullPointerException rather than reaching
        // collections no longer in the map.
        e.locks = null;
        e.pending = null;
        entries.remove(e.resourceID);
    }
}
