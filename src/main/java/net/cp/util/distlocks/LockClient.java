package net.cp.util.distlocks;

import java.rmi.RemoteException;

import net.cp.util.log.Log;

/**
 Allows clients to transparently get locks from either a local lock
 manager, or a remote one if remote locking is configured.

 <ul>
 <li>To <code>lock</code> a resource:
 <pre>
 LockClient lc = LockClient.getInstance();
 Lock lock = lc.lock(this,Lock.READ);
 </pre>
 </li>
 <li>To <code>release</code> it:
 <pre>lc.release(lock);</pre>
 </li>
 </ul>
*/
public class LockClient
{
    private static final Log log = Log.getInstance(LockClient.class);

    // ----------------------------------------------------------------------
    // Singleton implementation.
    // ----------------------------------------------------------------------
    /**
     Retrieves an instance.
    */
    public static LockClient getInstance()
    {
        // Created on first call; the re-check inside the class monitor keeps two racing first
        // calls from building two instances.
        if(null == instance)
        {
            synchronized(LockClient.class)
            {
                if(null == instance)
                {
                    instance = new LockClient();
                }
            }
        }
        return instance;
    }
    private static volatile LockClient instance;
    /**
     Private constructor.
    */
    private LockClient()
    {
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------
    /**
     * Blocks trying to obtain a {@link Lock}.
     * @param resource the resource requesting a lock.
     * @param type the type of lock requested.
     * @param block passed on to the lock manager, which blocks in either
     * case until a lock is returned or
     * {@link net.cp.util.distlocks.LockTimeoutException} is thrown.
     * @return A lock representing an acquired lock on the
     * specified resource.
     * @throws net.cp.util.distlocks.LockTimeoutException if a conflicting lock persists longer than the
     * configured maximum.
    */
    public Lock lock(Lockable resource, Lock.Type type,boolean block)
    throws AlreadyLockedException
           ,LockTimeoutException
           ,RemoteLockingException
    {
        // Only the lockable ID is passed on; it is both the routing key and the key for the lock
        // data.
        String resourceID = resource.getLockableID();
        try
        {
            LockInterface manager = getRemoteManagerFor(resourceID);
            // A remote manager may throw RemoteException here; it is wrapped below as
            // RemoteLockingException.
            return manager.lock(resourceID,type,block);
        }
        // The IAE check here is to smart-retry if the
        // remote was lost out-of-sequence. If this isi
        // the case, we refresh references to managers
        // and retry. See RemoteManager#getRemoteManagerFor(String)
        // for details.
        catch(IllegalArgumentException e1)
        {
            try
            {
                LockInterface manager = getRemoteManagerFor(resourceID);
                return manager.lock(resourceID,type,block);
            }
            catch(IllegalArgumentException e2)
            {
                throw new RemoteLockingException(
                    "Multiple failures obtaining lock: " + e2.getMessage());
            }
            catch(RemoteException e2)
            {
                throw new RemoteLockingException(e2);
            }
        }
        // We assume the _local_ RMI instance
        // can handle a failure. Pass up the flag.
        catch(RemoteException e1)
        {
            throw new RemoteLockingException(e1);
        }
    }
    /**
     * Blocks trying to obtain a {@link Lock}.
     * @param resource the resource requesting a lock.
     * @param type the type of lock requested.
     * @return A lock representing an acquired lock on the
     * specified resource.
     * @throws net.cp.util.distlocks.LockTimeoutException if a conflicting lock persists longer than the
     * configured maximum.
    */
    public Lock lock(Lockable resource, Lock.Type type)
    throws LockTimeoutException
           ,RemoteLockingException
    {
        try
        {
            return lock(resource,type,true);
        }
        // At this point, the AlreadyLockedException is really a terminal
        // condition, since we specified blocking to true. So we handle it
        // by not defining it:
        catch(AlreadyLockedException e)
        {
            if(log.logError())
            {
                log.error(
                    "Unexpected error locking resource '"
                    + resource
                    + "': "
                    + "lock manager reported conflicting locks instead of "
                    + "waitiing for them to be released.");
            }
        }
        // Reached only after an AlreadyLockedException, so callers of this overload must handle a
        // null lock.
        return null;
    }
    /**
     * Release a lock.
     * @param lock the lock to be released.
     * @throws NotLockedException if the lock is invalid.
    */
    public void release(Lock lock)
    throws NotLockedException
    {
        // Release is routed by the lock's resource ID, recomputed on each call, and uses the same
        // single retry as lock.
        String resourceID = lock.resourceID;
        try
        {
            LockInterface manager = getRemoteManagerFor(resourceID);
            manager.release(lock);
        }
        catch(IllegalArgumentException e1)
        {
            try
            {
                LockInterface manager = getRemoteManagerFor(resourceID);
                manager.release(lock);
            }
            catch(IllegalArgumentException e2)
            {
                throw new RemoteLockingException(
                    "Multiple failures releasing lock: " + e2.getMessage());
            }
            catch(RemoteException e2)
            {
                throw new RemoteLockingException(e2);
            }
        }
        // We assume the _local_ RMI instance
        // can handle a failure. Pass up the flag.
        catch(RemoteException e1)
        {
            throw new RemoteLockingException(e1);
        }
    }
    // ----------------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------------
    /**
     Uses {@link RemoteManager} to determine which manager is currently
     responsible for the specified resourceID.<br>
     We try to get a manager from the the RM. If the RM is not initialized,
     then we return the local manager (logging a warning the first time).
    */
    private LockInterface getRemoteManagerFor(String resourceID)
    {
        RemoteManager rm;
        try
        {
            // Before initialization, only the first call throws; later calls return null. The
            // warning is therefore logged at most once, and both cases fall through to the local
            // manager.
            rm = RemoteManager.getInstance();
            if(null != rm)
                return rm.getRemoteManagerFor(resourceID);
        }
        catch(RemoteLockingException e)
        {
            if(log.logWarning())
                log.warning(
                    "Distributed locking service not configured; locks will not be shared.");
        }
        // Catches no remotes, or cannot init it.
        return LockManager.getInstance();
    }
}
