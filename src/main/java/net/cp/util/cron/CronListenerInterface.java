/*
 * Base for jobs run by CronDaemon: subclasses implement handleAlarm, which the daemon calls
 * through handleAlarmInternal when an entry is due.
 */
package net.cp.util.cron;

import net.cp.util.log.Log;

public abstract class CronListenerInterface
{
    protected Log log = null;
    
    public CronListenerInterface(Log log)
    {
        this.log  = log;            
    }
    
    //Event methods
    public abstract void  handleAlarm(CronEntry entry);

    void handleAlarmInternal(CronEntry entry)
    {
        if(log != null && log.logDebug()) log.debug("CronDaemon calls " + getClass().getName());
        // Exceptions are logged and swallowed, so the daemon still reschedules the entry; a null
        // log skips logging.
        try
        {
            handleAlarm(entry);
        }
        catch(Exception ex)
        {
            if(log != null && log.logError()) log.error(ex.getMessage());
        }
        
    }
}
