package net.cp.util.distlocks;

import java.rmi.RemoteException;
import java.util.Set;

import net.cp.util.log.Log;

/**
 Obtains and releases locks in a real data system.
*/
class LockManager
implements LockInterface
{
    private static final Log log = Log.getInstance(LockManager.class);
    
    /**
     * Defaults: poll every 100 ms and give up after 5000 ms, which is about 50 polls per request.
     */
    private static final long LOCK_BLOCK_WAIT_MILLIS = 100;
    private static final long LOCK_BLOCK_MAX_MILLIS = 5000;

    /**
     * Static, so every LockManager in the VM, test instances included, shares these values, and
     * setBlocking overwrites them for all.
     */
    private static long BLOCK_WAIT = LOCK_BLOCK_WAIT_MILLIS;
    private static long BLOCK_MAX = LOCK_BLOCK_MAX_MILLIS;

    // ----------------------------------------------------------------------
    // Actual storage of lock data.
    // ----------------------------------------------------------------------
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
    private LockData lockData = new LockData();
    // ----------------------------------------------------------------------
    // Singleton
    // ----------------------------------------------------------------------
    /**
     Singleton retrieval; guarantees only one
     lock manager in any given VM.
    */
    static LockManager getInstance()
    {
        // Created on first call; the re-check inside the class monitor keeps concurrent first
        // calls from making two managers.
        if(null == instance)
        {
            synchronized(LockManager.class)
            {
                if(null == instance)
                {
                    instance = new LockManager();
                }
            }
        }
        return instance;
    }
    private static volatile LockManager instance;
    /**
     Private constructor.
    */
    private LockManager()
    {
    }
    // ----------------------------------------------------------------------
    // LockInterface Interface
    // ----------------------------------------------------------------------
    /**
     * Blocks trying to obtain a {@link Lock}.
     * @param resourceID the ID of the resource requesting a lock.
     * @param type the {@link Lock.Type} requested.
     * @param block not used; the call always blocks until a lock is
     * returned or {@link LockTimeoutException} is thrown if the timer runs out.
     * @return A lock representing an acquired lock on the
     * specified resource.
     * @throws LockTimeoutException if a conflicting lock persists longer than the
     * configured maximum.
    */
    public Lock lock(String resourceID, Lock.Type type,boolean block)
    throws AlreadyLockedException,LockTimeoutException,RemoteException
    {
        // getQueueFor will always return a valid queue instance:
        LockRequest request = new LockRequest(resourceID,type);
        RequestQueue queue;
        // Queuing happens under the lockData monitor, the same one used for granting and for
        // removing requests.
        synchronized(lockData)
        {
            queue = lockData.getQueueFor(resourceID);
            queue.add(request);
        }
        // Uses RequestQueue#isNext(LockRequest)
        long start = System.currentTimeMillis();
        // Worked example: a start time t and BLOCK_MAX of 5000 give a deadline of t+5000. The
        // do-while still makes one attempt even when BLOCK_MAX is 0.
        long blockUntil = start + BLOCK_MAX;
        // The token is built up front but enters the lock set only once the request is next and
        // grantable.
        Lock lock = new Lock(resourceID,type);
        // Due to latency between request/fulfillment,
        // we need to double-check the lock-grantability
        // requirements at the lock is granted.
        do
        {
            // Grantability is checked again under the monitor, because locks can change between
            // polls.
            if(queue.isNext(request))
            {
                synchronized(lockData)
                {
                    Set activeLocks = lockData.getLocksFor(resourceID);
                    if(isGrantable(type,activeLocks))
                    {
                        activeLocks.add(lock);
                        // The lock is already in the set, so removing the request never drops the
                        // entry as empty. It does let the next queued request become eligible.
                        lockData.removeRequest(request);
                        return lock;
                    }
                }
            }
            // sleep swallows interrupts, so an interrupted thread keeps polling until the
            // deadline.
            sleep(BLOCK_WAIT);
        }
        while(blockUntil > System.currentTimeMillis());
        // If execution gets here, then the block time
        // has been exhausted before a lock could be granted.
        // We should make sure the request is removed.
        synchronized(lockData)
        {
            lockData.removeRequest(request);
        }
        long duration = System.currentTimeMillis() - start;
        String msg =
            "Timed out locking resource: "
            + resourceID
            + " after "
            + duration
            + "ms.";
        throw new LockTimeoutException(msg);
    }
    /**
     * Release a lock.
     * @param lock the lock to be released.
     * @throws NotLockedException if the lock is invalid.
    */
    public void release(Lock lock)
    throws NotLockedException,RemoteException
    {
        boolean ok = false;
        synchronized(lockData)
        {
            lockData.getLocksFor(lock.resourceID);
            ok = lockData.removeLock(lock);
        }
        // removeLock reports false when the token is not in the resource's lock set.
        if(!ok)
        {
            throw new NotLockedException(lock.resourceID);
        }
    }
    // ----------------------------------------------------------------------
    // Secret accessors
    // ----------------------------------------------------------------------
    LockData getLockData()
    {
        return lockData;
    }
    void setLockData(LockData data)
    {
        lockData = data;
    }
    // ----------------------------------------------------------------------
    // Configuration
    // ----------------------------------------------------------------------
    void setBlocking(long blockWait,long blockMax)
    {
        // -1 keeps the current value; any other value, including 0 or a negative, is stored as
        // given.
        if(-1!=blockWait)
            BLOCK_WAIT = blockWait;
        if(-1!=blockMax)
            BLOCK_MAX = blockMax;
    }
    // ----------------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------------
    /**
     Sleep for the appointed amount of time.
     No exceptions raised.
    */
    private void sleep(long duration)
    {
        try
        {
            Thread.sleep(duration);
        }
        catch(InterruptedException shouldntHappen)
        {
        }
    }
    /**
     Given the incoming request and a set of currently granted locks,
     can the request be granted other the understanding that this
     lock manager is the only originator of locks for the specified resource?<br>
     A lock is grantable if:
     <ul>
     <li>No current locks exist</li>
     <li>The current locks are <b>READ</b> locks and the
     request is also for <b>READ</b> access.</li>
     </ul>
    */
    private boolean isGrantable(Lock.Type type,Set activeLocks)
    {
        // A lock is granted when no locks are held, when READ is asked while two or more locks are
        // held, or when the single held lock and the request are both READ. WRITE is granted only
        // on an empty set.
        int num = activeLocks.size();
        if(0 == num
        || (1 < num && Lock.READ == type))
        {
            return true;
        }
        // But since we break on the empty lock set above, we can always
        // get the first (only) and use it to compare:
        Lock.Type active = ((Lock)(activeLocks.toArray()[0])).type;
        if(Lock.READ == active && Lock.READ == type)
            return true;
        return false;
    }
    // ----------------------------------------------------------------------
    // Testing hooks:
    // ----------------------------------------------------------------------
    /**
     Create a special instance for standalone testing
     of the locking mechanism.
    */
    static LockManager createTestManager()
    {
        // This is separate from the singleton, but it still shares the static BLOCK_WAIT and
        // BLOCK_MAX.
        return new LockManager();
    }
    long getBlockWait()
    {
        return 500;
    }
}
