/*
 * Tests scheduling through the CronDaemon singleton: repeating entries, entries that remove
 * themselves from inside their own alarm, the daemon running again after its last entry is gone,
 * and removal of an entry that is no longer scheduled. Counter counts alarms and removes its entry
 * on the call whose number equals removeAfter. With -1 that number is never reached, so such a
 * counter fires until it is removed from outside.
 */
package net.cp.util.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CronDaemonTest
{
    static class Counter extends CronListenerInterface
    {
        final AtomicInteger calls = new AtomicInteger();
        final int removeAfter;

        Counter(int removeAfter)
        {
            super(null);
            this.removeAfter = removeAfter;
        }

        public void handleAlarm(CronEntry entry)
        {
            if (calls.incrementAndGet() == removeAfter)
                CronDaemon.getInstance().removeEntry(entry);
        }
    }

    @Test
    public void entryFiresRepeatedlyUntilItRemovesItself() throws Exception
    {
        Counter repeating = new Counter(-1);
        CronEntry entry = CronDaemon.getInstance().addCronEntry(50L, repeating);
        Counter once = new Counter(1);
        CronDaemon.getInstance().addCronEntry(50L, once);
        Thread.sleep(600);
        // At a 50 ms period, 600 ms allows about 12 alarms; requiring only 4 leaves room for a
        // slow scheduler.
        assertTrue(repeating.calls.get() >= 4);
        // This counter removes its entry on its first alarm, so it must have run exactly once.
        assertEquals(1, once.calls.get());
        // removeEntry returns true for an entry that is still scheduled.
        assertTrue(CronDaemon.getInstance().removeEntry(entry));

        // The only entry removing itself stops the daemon, and a later entry still runs
        Counter alone = new Counter(1);
        CronDaemon.getInstance().addCronEntry(20L, alone);
        Thread.sleep(200);
        Counter after = new Counter(-1);
        // This entry is added after alone has removed itself, so the daemon has to start again for
        // it to fire. At 20 ms, 200 ms allows about 10 alarms, and at least 2 are required.
        entry = CronDaemon.getInstance().addCronEntry(20L, after);
        Thread.sleep(200);
        assertEquals(1, alone.calls.get());
        assertTrue(after.calls.get() >= 2);
        CronDaemon.getInstance().removeEntry(entry);
    }

    @Test
    public void removingAnAbsentEntryWhileTheOnlyEntryRunsKeepsItFiring() throws Exception
    {
        // gone is added and removed straight away, so every alarm of running below removes an
        // entry that is already absent. running must keep firing despite this.
        final CronEntry gone = CronDaemon.getInstance().addCronEntry(60000L, new Counter(-1));
        CronDaemon.getInstance().removeEntry(gone);
        Counter running = new Counter(-1)
        {
            public void handleAlarm(CronEntry entry)
            {
                super.handleAlarm(entry);
                CronDaemon.getInstance().removeEntry(gone);
            }
        };
        CronEntry entry = CronDaemon.getInstance().addCronEntry(50L, running);
        Thread.sleep(500);
        // At a 50 ms period, 500 ms allows about 10 alarms; at least 4 shows the removals of the
        // absent entry did not stop it.
        assertTrue(running.calls.get() >= 4);
        CronDaemon.getInstance().removeEntry(entry);
    }
}
