package net.cp.util.distlocks;

import java.io.Serializable;

import net.cp.util.log.Log;

/**
 A lock request satisfies the concept of a contract
 between a lock manager and the requesting agent for
 long-term resolve of a lock on a specified resource.
 It is filled with a non-null lock by the originating
 lock manager when it can be granted.
*/
final class LockRequest
implements Serializable
{
    private static final Log log = Log.getInstance(LockRequest.class);

    /**
     * LockData.removeRequest reads this ID to find the entry the request is queued under.
     */
    final String resourceID;
    private final Lock.Type type;
    /**
     * Stays null until fill is called; isFilled only reports whether a lock has been set.
     */
    private Lock lock = null;

    // ----------------------------------------------------------------------
    // Package-private methods
    // ----------------------------------------------------------------------
    LockRequest(String resourceID, Lock.Type type)
    {
        this.resourceID = resourceID;
        this.type = type;
    }
    /**
     Updates the contract by filling
     it with a lock.
    */
    void fill(Lock lock)
    {
        // Passing null puts the request back in the unfilled state.
        this.lock = lock;
    }

    /**
     * Call to determine if the request has been
     * fulfilled. Can be called on either side of the
     * contract.
     *
     * @return True if the request had been fulfilled.
    */
    boolean isFilled()
    {
        return null != lock;
    }
}
