/*
 * Exercises PoolingFactory through a small subclass that counts the members it creates. The tests
 * cover reuse of checked-in members and the limit on members out: a non-blocking checkout returns
 * null, a timed one throws and a blocking one waits. They also cover refused checkins, dropping
 * members held past the expiry, and returning every member checked out by a thread when thread
 * tracking is on.
 */
package net.cp.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PoolingFactoryTest
{
    public static class Connection
    {
    }

    /**
     * Counts each call of the creation hook so a test can tell a reused member from a new one.
     */
    static class ConnectionPool extends PoolingFactory
    {
        int created;

        ConnectionPool(int max, int expireSeconds)
        {
            super(Connection.class, max, expireSeconds);
        }

        protected Object createPoolEntryObject()
        {
            created++;
            return new Connection();
        }
    }

    @Test
    public void checkoutAndCheckinReuseMembersUpToTheMaximum() throws Exception
    {
        // At most two members out at once, with a 60-second expiry.
        final ConnectionPool pool = new ConnectionPool(2, 60);
        Object first = pool.checkoutPoolMember();
        pool.checkinPoolMember(first);
        // A member that was checked in is handed out again instead of a new one being created.
        assertSame(first, pool.checkoutPoolMember());
        Object second = pool.checkoutPoolMember();
        // Two creations for three checkouts confirms that the first member was reused.
        assertEquals(2, pool.created);

        // Both members are out, so a non-blocking checkout gets null and a checkout with a timeout
        // throws PoolTimeoutException.
        assertNull(pool.checkoutPoolMember());
        try
        {
            pool.checkoutPoolMember(100);
            fail();
        }
        catch (PoolTimeoutException expected)
        {
        }

        // The helper thread returns the second member after 200 ms, so the blocking checkout waits
        // and then receives that same member.
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(200);
                    pool.checkinPoolMember(second);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        assertSame(second, pool.checkoutPoolMemberBlocking());
        assertTrue(PoolingFactory.stats().contains(Connection.class.getName()));
    }

    @Test
    public void badCheckinsAreRefused() throws Exception
    {
        // A double checkin, a Connection the pool never issued and an object of the wrong class
        // are each refused with a different exception.
        ConnectionPool pool = new ConnectionPool(2, 60);
        Object member = pool.checkoutPoolMember();
        pool.checkinPoolMember(member);
        try
        {
            pool.checkinPoolMember(member);
            fail();
        }
        catch (ExcessiveCheckinException expected)
        {
        }
        try
        {
            pool.checkinPoolMember(new Connection());
            fail();
        }
        catch (CheckinNonpoolMemberException expected)
        {
        }
        try
        {
            pool.checkinPoolMember("not a connection");
            fail();
        }
        catch (WrongPoolClassException expected)
        {
        }
    }

    @Test
    public void membersHeldPastTheExpiryAreDropped() throws Exception
    {
        // One member with a one-second expiry; the 2.5-second sleep exceeds the expiry, so the
        // count of members out falls to 0 and the next checkout creates a new member despite the
        // limit of one.
        ConnectionPool pool = new ConnectionPool(1, 1);
        Object held = pool.checkoutPoolMember();
        assertEquals(1, pool.getCurrentOut());
        Thread.sleep(2500);
        assertEquals(0, pool.getCurrentOut());
        Object next = pool.checkoutPoolMember();
        assertTrue(next != null && next != held);
    }

    @Test(timeout = 10000)
    public void threadResourcesOfASuperclassPoolAreCheckedIn() throws Exception
    {
        // The pool is declared for Object.class but creates Connection instances.
        PoolingFactory pool = new PoolingFactory(Object.class, 2, 60)
        {
            protected Object createPoolEntryObject()
            {
                return new Connection();
            }
        };
        // Thread tracking is static state, so the finally block turns it off again and later tests
        // are unaffected.
        PoolingFactory.enableThreadTracking();
        try
        {
            pool.checkoutPoolMember();
            pool.checkoutPoolMember();
            // Returns both members this thread checked out and reports a count of 2.
            assertEquals(2, PoolingFactory.releaseThreadResources());
            assertEquals(0, pool.getCurrentOut());
        }
        finally
        {
            PoolingFactory.disableThreadTracking();
        }
    }
}
