/*
 * Tests how RemoteManager instances in one JVM split resources among themselves, pass held locks
 * on when membership changes, and roll back a rebalance. startRegistry runs once per class: it
 * starts an RMI registry on a free port and shortens LockManager's blocking. stub binds a manager
 * there and looks it up again, and the test managers take these stubs as peers. owners samples
 * which manager owns each of 20 resource ids, and assertWriteRefused expects a WRITE on an already
 * locked id to time out.
 */
package net.cp.util.distlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Managers in one JVM, linked only through stubs from a registry on a loopback port, so that
 * every argument between them is marshalled.
 */
public class RemoteManagerTest
{
    static Registry registry;

    @BeforeClass
    public static void startRegistry() throws Exception
    {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Opening and closing a socket on port 0 finds a port that was free a moment ago, which
        // the registry then takes.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        LocateRegistry.createRegistry(port);
        // a stub of the registry, so that what is bound and looked up goes through RMI
        registry = LocateRegistry.getRegistry("127.0.0.1", port);
        // A short wait makes each expected refusal in these tests time out quickly.
        LockManager.getInstance().setBlocking(50, 200);
    }

    static RemoteManagerRMI stub(String name, RemoteManager manager) throws Exception
    {
        // rebind replaces any earlier binding under the name instead of failing when the name is
        // already bound.
        registry.rebind(name, manager);
        return (RemoteManagerRMI) registry.lookup(name);
    }

    static List owners(RemoteManager manager) throws Exception
    {
        // Owner UIDs of res-0 to res-19 in id order, so the lists from two managers can be
        // compared element by element.
        List owners = new ArrayList();
        for (int i = 0; i < 20; i++)
            owners.add(manager.getRemoteManagerFor("res-" + i).getUID());
        return owners;
    }

    static void assertWriteRefused(LockInterface manager, String id) throws Exception
    {
        try
        {
            manager.lock(id, Lock.WRITE, true);
            // A grant here would mean the same WRITE lock was handed out twice.
            fail(id + " was granted twice");
        }
        catch (LockTimeoutException expected)
        {
        }
    }

    @Test
    public void linkedManagersAgreeOnOwnersAndShareLocks() throws Exception
    {
        RemoteManager a = RemoteManager.createTestManager(new HashSet());
        RemoteManagerRMI aStub = stub("a1", a);
        RemoteManager b = RemoteManager.createTestManager(Collections.singleton(aStub));
        stub("b1", b);

        // Asked separately, both managers name the same owner for every id, and the 20 ids are
        // split between exactly two owners.
        assertEquals(owners(a), owners(b));
        assertEquals(2, new HashSet(owners(a)).size());

        // Picks an id that a owns, so the lock is taken on a itself and b has to reach it through
        // a's stub.
        int i = owners(a).indexOf(a.getUID());
        String id = "res-" + i;
        Lock held = a.getRemoteManagerFor(id).lock(id, Lock.WRITE, true);
        assertWriteRefused(b.getRemoteManagerFor(id), id);
        // Releasing through b, then locking and releasing once more, shows both managers act on
        // one lock entry.
        b.getRemoteManagerFor(id).release(held);
        b.getRemoteManagerFor(id).release(b.getRemoteManagerFor(id).lock(id, Lock.WRITE, true));

        // A rollback restores the membership from before the rebalance began
        List before = owners(a);
        a.rebalanceBegin();
        a.rebalanceUnlink(b);
        // rebalanceUnlink drops b from a's membership during the rebalance, and the rollback must
        // undo that.
        a.rebalanceRollback();
        assertEquals(before, owners(a));
    }

    @Test
    public void heldLocksSurviveAJoinAndALeave() throws Exception
    {
        RemoteManager a = RemoteManager.createTestManager(new HashSet());
        RemoteManagerRMI aStub = stub("a2", a);
        // a holds a WRITE lock on all 20 ids before anyone joins.
        for (int i = 0; i < 20; i++)
            a.lock("res-" + i, Lock.WRITE, true);

        // The lock service of this JVM joins a; the locks it now owns are sent to it
        RemoteManager.initialize(-1, -1, Collections.singleton(aStub));
        RemoteManager joined = RemoteManager.getInstance();
        // The joined manager must own at least one id, or the hand-over below would test nothing.
        assertTrue(owners(joined).contains(joined.getUID()));
        LockClient client = LockClient.getInstance();
        for (int i = 0; i < 20; i++)
        {
            try
            {
                // Each id must be refused whether a or the joined service now owns it, so no held
                // lock was lost in the transfer.
                client.lock(LockClientTest.resource("res-" + i), Lock.WRITE);
                fail("res-" + i + " was granted twice");
            }
            catch (LockTimeoutException expected)
            {
            }
        }

        // When the service leaves, a takes back the locks it held
        RemoteManager.shutdown();
        // After the service shuts down, a owns every id again and must still hold all 20 locks.
        for (int i = 0; i < 20; i++)
            assertWriteRefused(a, "res-" + i);
    }

    @Test
    public void aLockCallWaitingOnOneManagerDoesNotStopAnotherFromBeginningARebalance() throws Exception
    {
        RemoteManager a = RemoteManager.createTestManager(new HashSet());
        Set peers = new LinkedHashSet();
        peers.add(stub("a3", a));
        RemoteManager b = RemoteManager.createTestManager(Collections.singleton(peers.iterator().next()));
        peers.add(stub("b3", b));
        int i = owners(a).indexOf(a.getUID());
        String id = "res-" + i;
        a.lock(id, Lock.WRITE, true);

        // A longer wait keeps the conflicting call below blocked on a for the whole scenario. The
        // finally block restores the short wait for the other tests.
        LockManager.getInstance().setBlocking(-1, 2000);
        try
        {
            // a conflicting request keeps a call in flight on a, so a's rebalanceBegin waits for it
            call(() -> a.lock(id, Lock.WRITE, true));
            Thread.sleep(100);
            // A third manager joins with both a and b as peers, so its rebalance has to begin on
            // each of them.
            Thread joining = call(() -> RemoteManager.createTestManager(peers));
            Thread.sleep(300);
            // this call waits for a's rebalance to end while b's rebalance has yet to begin
            call(() -> a.lock("other", Lock.READ, true));
            // A join still running after 15 seconds is treated as stuck.
            joining.join(15000);
            assertFalse("the join is stuck", joining.isAlive());
        }
        finally
        {
            LockManager.getInstance().setBlocking(-1, 200);
        }
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so lock calls can be passed as lambdas.
     */
    interface Callable
    {
        void run() throws Exception;
    }

    static Thread call(Callable callable)
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // Exceptions are dropped: these background calls may time out, and the tests
                    // only check whether the joining thread has finished.
                    callable.run();
                }
                catch (Exception ignored)
                {
                }
            }
        };
        // Daemon threads cannot keep the JVM running if a call stays blocked.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void aTransferThatFailsIsReportedAndTheRollbackKeepsTheLocks() throws Exception
    {
        RemoteManager a = RemoteManager.createTestManager(new HashSet());
        for (int i = 0; i < 20; i++)
            a.lock("res-" + i, Lock.WRITE, true);
        // A RemoteManagerRMI proxy that answers getUID with a fixed name and fails every other
        // call with RemoteException, acting as a peer that cannot be reached.
        RemoteManagerRMI unreachable = (RemoteManagerRMI) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {RemoteManagerRMI.class}, (proxy, method, args) -> {
                if (method.getName().equals("getUID"))
                    return "unreachable";
                throw new RemoteException("unreachable");
            });
        a.rebalanceBegin();
        a.rebalanceLink(unreachable);
        try
        {
            // Sending locks to a peer that fails must raise the RemoteException rather than drop
            // the locks without a word.
            a.rebalanceDistributeLocks();
            fail("a lost transfer went unreported");
        }
        catch (RemoteException expected)
        {
        }
        // After the rollback, a must still hold all 20 WRITE locks.
        a.rebalanceRollback();
        for (int i = 0; i < 20; i++)
            assertWriteRefused(a, "res-" + i);
    }
}
