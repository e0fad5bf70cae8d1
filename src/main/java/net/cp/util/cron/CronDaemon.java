package net.cp.util.cron;

import java.util.SortedSet;
import java.util.TreeSet;

import net.cp.util.log.Log;

/**
 * Singleton scheduler. One daemon thread runs every entry in nextRun order, and handlers run on
 * that thread, so a slow handler delays all later entries.
 */
public class CronDaemon implements Runnable
{
    private static final Log log = Log.getInstance(CronDaemon.class);
    
    private static final CronDaemon theDaemon = new CronDaemon();
    
    private SortedSet entries  = new TreeSet();

    private Thread    cronThread = null;
    
    private boolean running  =  false;

    // The entry whose handler is running; cleared when that handler removes it
    private CronEntry runningEntry = null;

    
    public static CronDaemon getInstance()
    {
        return theDaemon;
    }

    
    private CronDaemon()
    {
    }
    
    public CronEntry addCronEntry(int delay, CronListenerInterface listener)
    {
        // Converts minutes to milliseconds, e.g. 5 gives 300000. The cast to long comes first so
        // large minute counts do not overflow int.
        return addCronEntry(((long)delay)*60000L, listener);
    }
    
    public CronEntry addCronEntry(long delay, CronListenerInterface listener)
    {
         CronEntry entry = new CronEntry(delay, listener);
         
         synchronized(entries){
             entries.add(entry);           
             
             // The thread is started lazily. If the new entry is now the earliest, the sleeping
             // thread is woken so it recomputes its wait instead of sleeping until the old due
             // time.
             if(!running) start();             
             else if(entries.first() == entry)
             {
                 synchronized(cronThread)
                 {
                     cronThread.notify();                     
                 }
             }
         }
         
         return entry;
    }
    
    public boolean removeEntry(CronEntry entry)
    {
        boolean retVal = false;
        synchronized(entries)
        {
            retVal = entries.remove(entry);            
            if(entry == runningEntry)
            {
                // Removed by its own handler: it is not added back after the handler returns
                runningEntry = null;
                retVal = true;
            }
            // Once the last entry is gone, and no handler runs one that will be added back, the
            // thread is stopped. A later add starts a new one, because stop clears both cronThread
            // and running; both change only under the entries lock.
            if(entries.size() == 0 && runningEntry == null && running) stop();
        }
        return retVal;
    }
    
    private void start()
    {
        if(cronThread == null && !running)
        {
            cronThread = new Thread(this, "CronDaemon");
            cronThread.setDaemon(true);            
            cronThread.start();
            running = true;
        }
    }
    
    private void stop()
    {
        // Clearing cronThread first makes the run loop's identity check fail. The notify then
        // wakes the thread from its wait so it exits promptly.
        Thread deadThread = cronThread;
        cronThread = null;
        synchronized(deadThread)
        {
            deadThread.notify();
            running = false;            
        }
    }

    public void run()
    {
        long      sleepTime     = 1000L;
        Thread    currentThread = Thread.currentThread();

        //This is the loop which is repeated until the thread is shut down
        while (currentThread == cronThread)
        {
            boolean keepGoing = true;
            // This loop handles removing and triggering the "jobs" from the
            // queue
            while (keepGoing)
            {
                CronEntry entry = null;
                synchronized (entries)
                {
                    // Empty only once the last entry was removed, which stops this thread
                    if (entries.isEmpty()) return;
                    entry = (CronEntry)entries.first();
                }
                sleepTime = entry.wakeUpIn();

                if (sleepTime <= 0)
                {
                    // Remove the job from the list
                    synchronized (entries)
                    {
                        // The entry leaves the set before nextRun changes, because TreeSet
                        // ordering depends on nextRun. Changing it while the entry is in the set
                        // would misplace it.
                        entries.remove(entry);
                        runningEntry = entry;
                    }
                    // Execute the job
                    entry.cronListener().handleAlarmInternal(entry);
                    // Add rescheduled job, unless its handler removed it
                    entry.updateNextRun();
                    // nextRun is reset after the handler returns, so the period counts from the
                    // end of the run. For example, a 60000 ms entry whose handler takes 2000 ms
                    // fires again about 62000 ms after its previous due time.
                    synchronized (entries)
                    {
                        if (runningEntry == entry) entries.add(entry);
                        runningEntry = null;
                    }
                }
                else 
                {
                    keepGoing = false; // The first entry is not due yet; sleepTime holds the time until it is
                }
            }
            
            // Nothing is due yet; sleep for sleepTime (unless woken for a new job or a stop)
            synchronized (currentThread)
            {
                try
                {
                    // Timed wait on the thread's own monitor; addCronEntry and stop notify this
                    // same monitor.
                    currentThread.wait(sleepTime);
                }
                catch (InterruptedException e)
                {
                    if(log.logDebug()) log.debug("InterruptedException while sleeping", e);
                }
            }
        }
    }
}
