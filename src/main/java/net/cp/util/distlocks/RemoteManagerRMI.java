/*
 * Remote contract between peer lock managers: lock and release go to the peer that owns the
 * resource, and a join or leave calls begin on every peer, then link or unlink, distribute, and
 * commit, or rollback after a remote failure.
 */
package net.cp.util.distlocks;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteManagerRMI
extends LockInterface,Remote
{
    Lock lock(String resourceID, Lock.Type type,boolean block)
    throws AlreadyLockedException,LockTimeoutException,RemoteException;

    void release(Lock lock)
    throws NotLockedException,RemoteException;

    /**
     * Peers are sorted in descending order of this value, and that order decides which peer each
     * resource hash maps to.
     */
    String getUID()
    throws RemoteException;

    void rebalanceBegin()
    throws RemoteException;

    void rebalanceLink(RemoteManagerRMI remote)
    throws RemoteException;

    void rebalanceUnlink(RemoteManagerRMI remote)
    throws RemoteException;

    void rebalanceDistributeLocks()
    throws RemoteException;

    /**
     * The entry is staged and replaces local lock data only at commit.
     */
    void rebalanceRecordLockData(LockData.Entry entry)
    throws RemoteException;

    void rebalanceCommit()
    throws RemoteException;

    void rebalanceRollback()
    throws RemoteException;
}
