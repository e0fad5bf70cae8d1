package net.cp.util.distlocks;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.dgc.VMID;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.cp.util.log.Log;

/**
 Manages a registry of lock servers and handles transparent (to clients)
 load-balancing of lock requests among any number of instances.
*/
class RemoteManager
extends UnicastRemoteObject
implements LockInterface,RemoteManagerRMI
{
    private static final Log log = Log.getInstance(RemoteManager.class);

    /**
     * One per instance, so a call waiting on one manager never holds up another manager in the
     * same VM. It guards the state check together with the start counters.
     */
    private final Object REBALANCE_LOCK = new Object();

    /**
     * Polling interval in ms used while a rebalance is in progress or in-flight calls drain.
     */
    private static final long REBALANCE_WAIT = 500;

    private static final short STATE_STABLE = 0;
    private static final short STATE_UNSTABLE = 1;

    private static boolean warned = false;

    /**
     * Sorts managers by UID in descending order. getRemoteManagerFor picks by index into this
     * order, so every manager must hold the same members to agree on an owner. Each comparison
     * makes remote getUID calls, and a RemoteException becomes a RemoteLockingException.
     */
    private static Comparator rmComparator = new Comparator()
    {
        public int compare(Object o1,Object o2)
        {
            try
            {
                String id1 = ((RemoteManagerRMI)o1).getUID();
                String id2 = ((RemoteManagerRMI)o2).getUID();
                return id2.compareTo(id1);
            }
            catch(RemoteException e)
            {
                throw new RemoteLockingException(
                    "Error sorting remote managers: " + e.getMessage());
            }
        }
    };

    // ----------------------------------------------------------------------
    // Singleton
    // ----------------------------------------------------------------------
    /**
     Singleton retrieval; guarantees only one
     lock manager in any given VM.
    */
    static RemoteManager getInstance()
    {
        // We warn the first time this is called:
        // (always printing a message would be too
        // noisy for non-remote apps.)
        if(null == instance
        && !warned)
        {
            // Only the first call made before initialization throws; later calls return null,
            // which LockClient treats as having no remote locking.
            warned = true;
            throw new RemoteLockingException("Not initialized.");
        }
        return instance;
    }

    /**
     * Since we have services to start up (listen) and shut down (lose
     * reference to), we use this method to initialize. There can be only
     * one instance of this mechanism per VM.
     * @param blockWait wait between lock attempts in ms, or -1 to keep the current value.
     * @param blockMax maximum time to block for a lock in ms, or -1 to keep the current value.
     * @param remotes the remote managers to join.
     */
    static void initialize(long blockWait,long blockMax,Set remotes)
    throws RemoteException
    {
        // The class monitor serializes initialization, and a second call throws instead of
        // replacing the running instance.
        synchronized(RemoteManager.class)
        {
            if(null != instance)
            {
                throw new RemoteLockingException("Attempting to re-initialize.");
            }
            // instance is assigned before joining, so if joinRemotes throws the field stays set
            // and a later initialize is rejected.
            instance = new RemoteManager();
            // The blocking settings land in LockManager's static fields, so they affect every
            // local manager in the VM.
            instance.localManager.setBlocking(blockWait,blockMax);
            instance.joinRemotes(remotes);
            if(log.logInformation())
                log.information("Remote lock manager initialized.");
        }
    }
    /**
     * Frees the RemoteManager instance, making it
     * dereferenceable. Has no effect if not initialized.
     *
     * @throws RemoteLockingException if leaving the remote managers fails.
     */
    public static void shutdown()
    throws RemoteLockingException
    {
        if(null != instance)
        {
            // Peers are told to drop this manager before the reference is cleared; if leaving
            // throws, instance stays set.
            instance.leaveRemoteManagers();
            try
            {
                // Stops listening; a later initialize exports a new instance.
                UnicastRemoteObject.unexportObject(instance,true);
            }
            catch(NoSuchObjectException e)
            {
                // not exported, so nothing to release
            }
            instance = null;
        }
    }
    /**
     Singleton management
    */
    private static RemoteManager instance;

    /**
     * Private constructor.
     * @throws RemoteException if the object cannot be exported.
     */
    private RemoteManager()
    throws RemoteException
    {
        // Starts as the only member of its own set, so a manager with no peers owns every ID. The
        // comparator's getUID call on this is local.
        remoteManagers = new TreeSet(rmComparator);
        remoteManagers.add(this);
    }

    /**
     * Add this manager to a set of remotes.
     * Start to finish, the operation reduces down:
     * <ol>
     * <li>All current managers are told that a rebalances is beginning;
     * they each signal when they have no locks pending.</li>
     * <li>Each remote is linked to our set</li>
     * <li>Each remote is told they can distribute locks</li>
     * <li>Each remote is told to commit</li>
     * </ol>
     *
     */
    private void joinRemotes(Set remotes)
    {
        // With no peers there is nothing to rebalance, and this manager stays alone in its set.
        if(0 >= remotes.size())
        {
            return;
        }
        try
        {
            if(log.logDebug())
                log.debug("Rebalance begin...");
            // This manager takes part in the rebalance too: it receives the entries it now owns
            // and hands on any it holds.
            rebalanceBegin();
            Iterator i = remotes.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                // Each peer marks itself unstable and waits for its in-flight lock and release
                // calls to finish before any link is made.
                m.rebalanceBegin();
            }
            if(log.logDebug())
                log.debug("Rebalance link remotes...");
            i = remotes.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                // The peer adds this manager to its set, and this side adds the peer to its own
                // set.
                m.rebalanceLink(this);
                remoteManagers.add(m);
            }
            if(log.logDebug())
                log.debug("Rebalance re-distribute...");
            i = remotes.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                // Peers distribute only after every link is made, so they route entries by the
                // enlarged membership.
                m.rebalanceDistributeLocks();
            }
            rebalanceDistributeLocks();
            if(log.logDebug())
                log.debug("Rebalance commit...");
            i = remotes.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                // Commit installs the entries gathered during distribution and reopens the peer to
                // calls.
                m.rebalanceCommit();
            }
            rebalanceCommit();
        }
        catch(RemoteException e)
        {
            if(log.logCritical())
                log.critical("Couldn't join lock managers.");

            // Rollback is attempted on every peer, including ones never begun. A peer still stable
            // throws IllegalStateException, which is logged and skipped.
            rebalanceRollback();
            Iterator i = remotes.iterator();
            while(i.hasNext())
            {
                try
                {
                    RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                    m.rebalanceRollback();
                }
                catch(Throwable t)
                {
                    if(log.logCritical())
                        log.critical("Error recovering from failure: "
                                    + t.getMessage());
                }
            }
            throw new RemoteLockingException(
                "Couldn't join lock managers: " + e.getMessage());
        }
    }

    /**
     * Unlink this instance from remote managers,
     * and re-balance by:
     * <ol>
     * <li>All current managers are told that a rebalances is beginning;
     * they each signal when they have no locks pending.</li>
     * <li>This remote is unlinked from the set</li>
     * <li>Each remote is told they can distribute locks</li>
     * <li>Each remote is told to commit</li>
     * </ol>
     *
     */
    private void leaveRemoteManagers()
    {
        // This manager leaves its own set first, so the rebalance below runs over the remaining
        // peers only.
        remoteManagers.remove(this);
        if(0 >= remoteManagers.size())
        {
            if(log.logInformation())
                log.information("No remote lock services to unlink.");
            return;
        }
        try
        {
            if(log.logDebug())
                log.debug("Rebalance begin...");
            // This manager drains its own calls and, below, hands its entries to their new owners.
            rebalanceBegin();
            Iterator i = remoteManagers.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                m.rebalanceBegin();
            }
            if(log.logDebug())
                log.debug("Rebalance unlink remotes...");
            i = remoteManagers.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                // Each peer drops this manager before redistributing, so no resource keeps mapping
                // to the departing one.
                m.rebalanceUnlink(this);
            }
            if(log.logDebug())
                log.debug("Rebalance re-distribute...");
            i = remoteManagers.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                m.rebalanceDistributeLocks();
            }
            rebalanceDistributeLocks();
            if(log.logDebug())
                log.debug("Rebalance commit...");
            i = remoteManagers.iterator();
            while(i.hasNext())
            {
                RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                m.rebalanceCommit();
            }
            rebalanceCommit();
        }
        catch(RemoteException e)
        {
            if(log.logCritical())
                log.critical("Couldn't leave lock managers; locks may be lost.");

            // Same recovery as in joinRemotes: every remaining peer is asked to roll back, and
            // failures are only logged.
            rebalanceRollback();
            Iterator i = remoteManagers.iterator();
            while(i.hasNext())
            {
                try
                {
                    RemoteManagerRMI m = (RemoteManagerRMI)i.next();
                    m.rebalanceRollback();
                }
                catch(Throwable t)
                {
                    if(log.logCritical())
                        log.critical("Error recovering from failure: "
                                    + t.getMessage());
                }
            }
            throw new RemoteLockingException(
                "Couldn't leave lock managers: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------
    // LockInterface Interface
    // ----------------------------------------------------------------------
    /**
     * Blocks trying to obtain a {@link Lock}.
     * @param resourceID the resource requesting a lock.
     * @param type the type of lock requested.
     * @param block passed on to the local lock manager, which blocks in
     * either case until a lock is returned or {@link LockTimeoutException} is thrown.
     * @return A lock representing an acquired lock on the
     * specified resource.
     * @throws LockTimeoutException if a conflicting lock persists longer than the
     * configured maximum.
    */
    public Lock lock(String resourceID, Lock.Type type,boolean block)
    throws AlreadyLockedException,LockTimeoutException,RemoteException
    {
        try
        {
            // The state check and startRequest share one monitor, so rebalanceBegin cannot go
            // unstable between them. Any call that passed is counted and waited for.
            synchronized(REBALANCE_LOCK)
            {
                while(STATE_UNSTABLE == state)
                {
                    sleep(REBALANCE_WAIT);
                }
                startRequest();
            }
            // Tries to find a manager for the specified resource ID.
            // If this manager _is_ the manager, we proceed with the call.
            if(this == getRemoteManagerFor(resourceID))
            {
                return localManager.lock(resourceID,type,block);
            }
            else
            {
                // LockClient will pick up this error and smart-retry
                // (i.e. try again with refreshed remote lock managers)
                throw new IllegalArgumentException();
            }
        }
        finally
        {
            // Paired with startRequest, so rebalanceBegin's drain loop sees the call end on every
            // exit, including a refusal.
            endRequest();
        }
    }
    /**
     * Release a lock.
     * @param lock the lock to be released.
     * @throws NotLockedException if the lock is invalid.
    */
    public void release(Lock lock)
    throws NotLockedException,RemoteException
    {
        try
        {
            synchronized(REBALANCE_LOCK)
            {
                while(STATE_UNSTABLE == state)
                {
                    sleep(REBALANCE_WAIT);
                }
                // Counted separately from requests; rebalanceBegin waits for both counts to reach
                // zero.
                startRelease();
            }
            if(this == getRemoteManagerFor(lock.resourceID))
            {
                localManager.release(lock);
            }
            else
            {
                // LockClient will pick up this error and smart-retry
                // (i.e. try again with refreshed remote lock managers)
                throw new IllegalArgumentException();
            }
        }
        finally
        {
            endRelease();
        }
    }

    // ----------------------------------------------------------------------
    // Public get remote manager
    // ----------------------------------------------------------------------
    /**
     * Retrieves a stateless lock manager for specified resource.
     * @param lockableID the ID of the resource.
     * @return A stateless remote lock manager instsance that can
     * be used to get locks for resourceID.
    */
    RemoteManagerRMI getRemoteManagerFor(String lockableID)
    {
        // Worked example: with 3 managers and an ID hash of -7, -7 % 3 is -1 and Math.abs gives
        // index 1. The remainder always has a smaller magnitude than range, so the index stays in
        // bounds.
        int hash = lockableID.hashCode();
        int range = remoteManagers.size();
        int index = Math.abs(hash % range);
        // toArray follows the comparator's order, so the same membership always yields the same
        // index.
        return (RemoteManagerRMI)remoteManagers.toArray()[index];
    }

    // ----------------------------------------------------------------------
    // Local instance
    // ----------------------------------------------------------------------
    private volatile short state;
    /**
     * This shares the VM-wide LockManager singleton; createTestManager swaps in a private one.
     */
    private LockManager localManager = LockManager.getInstance();
    // ----------------------------------------------------------------------
    // Lock managers for load balancing
    // ----------------------------------------------------------------------
    private SortedSet remoteManagers;
    private SortedSet oldRemoteManagers;
    // ----------------------------------------------------------------------
    // Internal data
    // ----------------------------------------------------------------------
    private LockData newLockData;
    // ----------------------------------------------------------------------
    // Remote methods
    // ----------------------------------------------------------------------
    public String getUID()
    throws RemoteException
    {
        // Joins the VM identifier with this instance's creation time in ms, so two managers in one
        // VM created in different milliseconds get different UIDs.
        return MY_VMID.toString() + '-' + Long.toString(MY_CREATION_MILLIS);
    }
    // The values in this pair must match for
    // two instances to be considered equivalent:
    private final VMID    MY_VMID = new VMID();
    private final long    MY_CREATION_MILLIS = System.currentTimeMillis();
    // ----------------------------------------------------------------------
    // Rebalance support methods
    // ----------------------------------------------------------------------
    private long requests;
    private long releases;
    /**
     * The counters use this object's monitor, not REBALANCE_LOCK, so in-flight calls can finish
     * while rebalanceBegin holds REBALANCE_LOCK and waits.
     */
    private synchronized void startRequest()
    {
        requests++;
    }
    private synchronized void endRequest()
    {
        requests--;
    }
    private synchronized long getRequests()
    {
        return requests;
    }
    private synchronized void startRelease()
    {
        releases++;
    }
    private synchronized void endRelease()
    {
        releases--;
    }
    private synchronized long getReleases()
    {
        return releases;
    }
    // ----------------------------------------------------------------------
    // Remote manager interface
    // ----------------------------------------------------------------------
    /**
     * No locks can be requested/released while rebalancing.
     * Everything runs quite smoothly when determining which
     * RemoteLockManager will handle a resource request.
    */
    public void rebalanceBegin()
    {
        // To begin, wait until no lock requests or
        // releases are in progress.
        synchronized(REBALANCE_LOCK)
        {
            // Set before draining; new lock and release calls cannot pass the monitor until the
            // drain ends, and then they wait on this state.
            state = STATE_UNSTABLE;
            while(0 < getRequests()
                  || 0 < getReleases())
            {
                sleep(REBALANCE_WAIT);
            }
        }
        oldRemoteManagers = new TreeSet(remoteManagers);
        // Collects the entries peers send during distribution; it becomes the local lock data at
        // commit.
        newLockData = new LockData();
        if(log.logInformation())
            log.information("LockManager: begin rebalance");
    }
    /**
     Add the given remote to managers list.<br>
    */
    public void rebalanceLink(RemoteManagerRMI remote)
    {
        // Link, unlink, distribute, commit and rollback are accepted only between rebalanceBegin
        // and the end of the rebalance; otherwise they throw IllegalStateException.
        if(STATE_STABLE == state)
        {
            if(log.logError())
                log.error("Request to link manager while stable");
            throw new IllegalStateException();
        }
        remoteManagers.add(remote);
        if(log.logInformation())
            log.information("Linked remote manager");
    }
    /**
     Removes the given remote manager from list.<br>
    */
    public void rebalanceUnlink(RemoteManagerRMI remote)
    {
        if(STATE_STABLE == state)
        {
            if(log.logError())
                log.error("Request to unlink manager while stable");
            throw new IllegalStateException();
        }
        remoteManagers.remove(remote);
        if(log.logInformation())
            log.information("Removed remote manager");
    }
    /**
     * Iterates over its local Entries and
     * transfers each to the manager now
     * responsible for its resource.
    */
    public void rebalanceDistributeLocks()
    throws RemoteException
    {
        if(STATE_STABLE == state)
        {
            if(log.logError())
                log.error("Request to distribute locks while stable");
            throw new IllegalStateException();
        }
        // Every entry, including those this manager keeps, goes through rebalanceRecordLockData,
        // so the new data holds only what arrives.
        LockData oldLockData = localManager.getLockData();
        Iterator i = oldLockData.iterator();
        LockData.Entry e = null;
        while(i.hasNext())
        {
            try
            {
                e = (LockData.Entry)i.next();
                RemoteManagerRMI m = getRemoteManagerFor(e.resourceID);
                // A failed transfer is logged and rethrown, so the rebalance is rolled back and
                // no entry is lost.
                m.rebalanceRecordLockData(e);
            }
            catch(RemoteException ex)
            {
                if(log.logCritical())
                    log.critical(
                        "Failed to transfer lock data for "
                        + e.resourceID
                        + ": "
                        + ex.getMessage());
                throw ex;
            }
        }
        if(log.logInformation())
            log.information("Redistributed locks");
    }
    /**
     Adds the given resource ID and lock/request data to
     the local lock manager's lock data.<br>
    */
    public void rebalanceRecordLockData(LockData.Entry entry)
    throws RemoteException
    {
        // Two entries for the same ID replace one another, since LockData.add overwrites.
        newLockData.add(entry);
    }
    public void rebalanceCommit()
    {
        if(STATE_STABLE == state)
        {
            if(log.logError())
                log.error("Request to commit rebalance while stable");
            throw new IllegalStateException();
        }
        // The data is swapped before the state changes, so calls that resume after reopening see
        // the redistributed locks.
        localManager.setLockData(newLockData);
        oldRemoteManagers = null;
        state = STATE_STABLE;
        if(log.logInformation())
            log.information("End rebalance (committed)");
    }
    /**
     Rolls the rebalance operation back by
     restoring the old remote registry.
    */
    public void rebalanceRollback()
    {
        if(STATE_STABLE == state)
        {
            if(log.logError())
                log.error("Request to rollback rebalance while stable");
            throw new IllegalStateException();
        }
        // Restores the set saved at rebalanceBegin and discards the collected entries; the local
        // lock data stays as it was.
        remoteManagers = oldRemoteManagers;
        newLockData = null;
        state = STATE_STABLE;
        if(log.logInformation())
            log.information("End rebalance (rolled back)");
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
        // An interrupt is swallowed, and the caller's wait loop carries on.
        try
        {
            Thread.sleep(duration);
        }
        catch(InterruptedException shouldntHappen)
        {
        }
    }
    // ----------------------------------------------------------------------
    // Testing hooks:
    // ----------------------------------------------------------------------
    /**
     Create a special instance for standalone testing
     of the locking mechanism.
    */
    static RemoteManager createTestManager(Set peers) throws RemoteException
    {
        // This bypasses the singleton, so several managers can run in one VM for testing, each
        // with its own LockManager.
        RemoteManager test = new RemoteManager();
        test.localManager = LockManager.createTestManager();
        test.joinRemotes(peers);
        return test;
    }
}
