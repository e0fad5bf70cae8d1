/*
 * Checks LockClient against the local LockManager. Two READ locks share a resource, and a WRITE
 * waits until both are released. A READ over a held WRITE times out after the configured wait, and
 * releasing the same lock twice fails.
 */
package net.cp.util.distlocks;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LockClientTest
{
    static Lockable resource(final String id)
    {
        return new Lockable()
        {
            public String getLockableID()
            {
                return id;
            }
        };
    }

    @Test
    public void readsShareAndWriteIsExclusive() throws Exception
    {
        // The second argument is the wait the timing check below depends on: a blocked lock call
        // must give up no sooner than 1000 ms.
        LockManager.getInstance().setBlocking(-1, 1000);
        final LockClient client = LockClient.getInstance();
        final Lockable file = resource("file");
        Lock read1 = client.lock(file, Lock.READ);
        Lock read2 = client.lock(file, Lock.READ);

        final Lock[] write = new Lock[1];
        Thread writer = new Thread()
        {
            public void run()
            {
                write[0] = client.lock(file, Lock.WRITE);
            }
        };
        writer.start();
        // After 200 ms the writer is still alive, which shows its WRITE request is blocked by the
        // two READs.
        Thread.sleep(200);
        assertTrue(writer.isAlive());
        client.release(read1);
        client.release(read2);
        writer.join();
        assertNotNull(write[0]);

        long start = System.currentTimeMillis();
        try
        {
            client.lock(file, Lock.READ);
            fail();
        }
        catch (LockTimeoutException expected)
        {
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
        client.release(write[0]);
        try
        {
            // A lock already released is no longer held, so releasing it again throws
            // NotLockedException.
            client.release(write[0]);
            fail();
        }
        catch (NotLockedException expected)
        {
        }
    }
}
