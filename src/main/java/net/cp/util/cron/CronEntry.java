package net.cp.util.cron;

import net.cp.util.log.Log;

/**
 * Ordered by due time, then by creation order. equals is identity, so distinct entries with equal
 * times stay separate in the set.
 */
public class CronEntry implements Comparable
{
    private static final Log log = Log.getInstance(CronEntry.class);
    
    // Sequence used to order entries scheduled for the same time
    private static int          counter    = 0;

    // Interval between runs, in milliseconds
    private long                delay;

    // The absolute time for the next schedule, in milliseconds
    private long                nextRun;

    // The creation order of this entry
    private int                 currentCount;

    private CronListenerInterface   listener;

    CronEntry(long delay, CronListenerInterface listener)
    {
        this.delay = delay;
        this.listener = listener;
        
        updateNextRun();

        synchronized (CronEntry.class)
        {
            // The class lock keeps counts unique when entries are created on several threads.
            this.currentCount = counter++;
        }
    }

    void updateNextRun()
    {
        // Measured from the moment of the call, not from the previous due time.
        nextRun = System.currentTimeMillis() + delay;
    }
    
    public int compareTo(Object obj)
    {
        CronEntry nextEntry = (CronEntry) obj;
        if (nextEntry == this) return 0;
        if (nextRun < nextEntry.nextRun) return -1;
        if (nextRun > nextEntry.nextRun) return 1;
        if (currentCount < nextEntry.currentCount) return -1;
        if (currentCount > nextEntry.currentCount) return 1;
        
        if(log.logDebug()) log.debug("These cron entries should not be equal");
        
        throw new ClassCastException();
    }

    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        return false;
    }

    // Return the time to wake up in milliseconds from now.
    long wakeUpIn()
    {
        // Negative or zero once the entry is due.
        return nextRun - System.currentTimeMillis();
    }

    public CronListenerInterface cronListener()
    {
        return listener;
    }
}
