/*
 * Polls a config file's modification time on a cron schedule and has its ConfigFileEntry reload
 * when that time has advanced. Once the entry has been garbage collected, the next alarm removes
 * this poller from the daemon.
 */
package net.cp.util.config;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import net.cp.util.cron.CronDaemon;
import net.cp.util.cron.CronEntry;
import net.cp.util.cron.CronListenerInterface;
import net.cp.util.log.Log;

public class 
ConfigFileListener
extends CronListenerInterface
{
  private static Log  log = Log.getInstance( ConfigFileListener.class );
  /**
   * Weak, so the cron registration does not keep the entry alive.
   */
  private Reference    entryReference = null;
  private long          lastModified = 0;


  public 
  ConfigFileListener(ConfigFileEntry configFileEntry, int configFilePollMins, Log log)
  {
    super( log );
    entryReference = new WeakReference( configFileEntry );
    lastModified = configFileEntry.lastModified();
    CronDaemon.getInstance().addCronEntry( configFilePollMins, this );
  }

  public
  void
  handleAlarm(CronEntry entry)
  {    
    ConfigFileEntry configFileEntry = (ConfigFileEntry)entryReference.get();

    if ( configFileEntry == null )
    {
      //configFileEntry has been garbage collected, so this listener will
      //be removed from the cron daemon
      CronDaemon.getInstance().removeEntry( entry );
      return;
    }
    else
    {
      long currentLastModified = configFileEntry.lastModified();
      // The baseline advances only after a refresh, and only a strictly newer time triggers one,
      // so a file whose time goes backwards is not reloaded.
      if ( currentLastModified > lastModified )
      {
        configFileEntry.refresh();
        lastModified = currentLastModified;
        if ( log.logInformation() )
          log.information( "Refreshed config file: " + configFileEntry.getName() );
      }
      else
        if ( log.logDebug() ) log.debug( "Polled config file: " + configFileEntry.getName() );
    }
  }
}
