package net.cp.util.distlocks;

import java.rmi.RemoteException;

/**
 Represents the minimum locking server interface.
 Implemented by {@link LockManager} and
 {@link RemoteManager}.
*/
interface LockInterface
{
    /**
     * LockClient routes calls through this interface to either the local LockManager or a
     * RemoteManager.
     */
    Lock lock(String resourceID, Lock.Type type,boolean block)
    throws AlreadyLockedException,LockTimeoutException,RemoteException;

    void release(Lock lock)
    throws NotLockedException,RemoteException;
}
