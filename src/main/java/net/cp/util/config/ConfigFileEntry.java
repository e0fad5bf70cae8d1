/*
 * Keeps one named XML configuration file in memory and reloads it on request. initialize checks
 * that the file exists, wraps it in an XMLDocument and starts a ConfigFileListener that polls its
 * modification time each minute. read then loads the document once under a distributed read lock
 * and notifies the registered listeners; refresh clears the read flag to force a reload. write and
 * update save under a write lock requested under the entry's name.
 */
package net.cp.util.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import net.cp.util.distlocks.Lock;
import net.cp.util.distlocks.LockClient;
import net.cp.util.distlocks.Lockable;
import net.cp.util.log.Log;
import net.cp.util.xml.XMLDocument;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class
ConfigFileEntry
implements Lockable
{
  private final static int CONFIG_POLL_TIME_MINS = 1;
  private static final Log  log = Log.getInstance( ConfigFileEntry.class );
  private String            name = null;
  private XMLDocument       xmlDocument = null;
  /**
   * Set only by initialize; until then read() returns without doing anything.
   */
  private boolean           initialized = false;
  /**
   * True after a successful load. read() skips while it is set, refresh clears it first, and write
   * refuses to run while it is false.
   */
  public  boolean           read = false;
  /**
   * Created on the first addListener and guarded by this entry's monitor, since every method that
   * touches it is synchronized.
   */
  private Set               listeners = null;

  public
  ConfigFileEntry(String name)
  {
    this.name = name;
  }

  /**
   * Unlike the public constructor, this one also initializes and reads the file at once, throwing
   * when the file does not exist.
   */
  ConfigFileEntry(String name, File file)
    throws FileNotFoundException
  {
    this.name = name;
    initialize( file );
    read();
  }

  public
  void
  setName(String name)
  {
    this.name = name;
  }

  /**
   * Initializes the ConfigFileEntry representing a config file.
   *
   * @param file java.io.File
   * @throws FileNotFoundException
   */
  public
  void
  initialize(File file)
    throws FileNotFoundException
  {
    if ( !file.exists() )
    {
      if ( log.logEmergency() )
        log.emergency( "Configuration file does not exist: " + file.getAbsolutePath() );
      throw new FileNotFoundException( "Configuration File does not exist : " + file.getAbsolutePath() );

    }

    xmlDocument = new XMLDocument( file );
    initialized = true;
    // The listener is not kept here: it registers itself with the cron daemon and holds only a
    // weak reference to this entry. Each call to initialize starts one more poller.
    new ConfigFileListener( this,
                            CONFIG_POLL_TIME_MINS,
                            log );
  }

  /**
   * Returns whether or not the ConfigFileEntry is properly initialized.
   *
   * @return boolean
   */
  public
  boolean
  initialized()
  {
    return initialized;
  }

  /**
   * Adds a ConfigListener to the ConfigFileEntry.
   *
   * @param listener The ConfigListener.
   */
  public synchronized
  void
  addListener(ConfigListener listener)
  {
    if ( listeners == null )
      listeners = new HashSet();

      listeners.add( listener );
  }

  public synchronized
  void
  removeListener(ConfigListener listener)
  {
    if ( listeners != null )
      listeners.remove( listener );
  }

  /**
   * Returns the last modified time of the config file.
   *
   * @return long
   */
  public
  long
  lastModified()
  {
    // Needs initialize to have run, since xmlDocument is null before that.
    return xmlDocument.getFile().lastModified();
  }

  /**
   * Forcibly reads in the config file from disk
   */
  public
  void
  refresh()
  {
    read = false;
    read();
  }

  /**
   * Reads in the config file from disk
   */
  public
  void
  read()
  {
    if ( !initialized )
      return;
    if ( read )
      return;  //we've already read in this config file.

    LockClient locker = LockClient.getInstance();
    Lock       lock   = null;

    try
    {
      lock = locker.lock( this, Lock.READ );
      xmlDocument.readDocument();
      // Set only after readDocument returns, so a parse or I/O error leaves it false and the next
      // read() tries again.
      read = true;
      if ( log.logDebug() )
        log.debug( "Read in " + xmlDocument.getName() + "." );
      // Listeners are told only after a successful load, while the read lock is still held.
      notifyListeners();
    }
    catch ( SAXException e )
    {
      // Errors are logged, not thrown, so a caller learns of a failed load only from read staying
      // false.
      if ( log.logError() )
        log.error( "ConfigParsingException while reading " + xmlDocument.getName() + ":\n" + e.getMessage() );
    }
    catch ( IOException e )
    {
      if ( log.logError() )
        log.error( "ConfigParsingException while reading " + xmlDocument.getName() + ":\n" + e.getMessage() );
    }
    catch ( ParserConfigurationException e )
    {
      if ( log.logError() )
        log.error( "ConfigParsingException while reading " + xmlDocument.getName() + ":\n" + e.getMessage() );
    }
    finally
    {
      if ( lock != null )
        locker.release( lock );
    }
  }

  /**
   * Forcibly writes the config file to disk
   */
  public
  void
  write()
  {
    if (!read)
    {
      if (log.logError())
      {
        log.error("Could not write config file because not read in : " + xmlDocument.getName());
      }
      return;
    }

    LockClient locker = LockClient.getInstance();
    Lock       lock   = null;

    try
    {
      lock = locker.lock( this, Lock.WRITE );
      xmlDocument.writeDocument();
    }
    catch (FileNotFoundException e)
    {
      if (log.logError())
      {
        log.error("FileNotFoundException writing " + xmlDocument.getName() + ":\n" + e.getMessage());
      }
      // The finally block still runs after this return and releases the lock.
      return;
    }
    finally
    {
      if ( lock != null )
        locker.release( lock );
    }
  }

  public
  Document
  getDocument()
  {
    return xmlDocument.getDocument();
  }

  /**
   * Returns the ConfigFileEntry's name.
   *
   * @return java.lang.String
   */
  public
  String
  getName()
  {
    return name;
  }

  public
  void
  update(String configFileString)
    throws ConfigParsingException
  {
    LockClient locker = LockClient.getInstance();
    Lock       lock   = null;

    try
    {
      lock = locker.lock( this, Lock.WRITE );
      // The new text replaces the document and is saved at once; this method neither changes read
      // nor calls the listeners.
      xmlDocument.update(configFileString);
      xmlDocument.writeDocument();
    }
    catch (FileNotFoundException e)
    {
      if (log.logError())
      {
        log.error("Could not update configuration, file not found [" + xmlDocument.getName() + "].");
      }
      throw new ConfigParsingException(e);
    }
    catch(Exception e)
    {
      // Any other failure is logged and rethrown wrapped in ConfigParsingException, as the
      // missing-file case is.
      if (log.logError())
      {
        log.error("Could not update configuration, general exception [" + e.getMessage() + "].");
      }
      throw new ConfigParsingException(e);
    }
    finally
    {
      if ( lock != null )
        locker.release( lock );
    }
  }

  public
  String
  toString()
  {
    return xmlDocument.toString();
  }


  public
  String
  getLockableID()
  {
    // The name is the identity under which read and write locks are requested.
    return name;
  }

  private synchronized
  void
  notifyListeners()
  {
    // Runs while holding this entry's monitor, so listener changes from other threads wait until
    // every listener has returned.
    if ( listeners != null )
    {
      Iterator i = listeners.iterator();
      while ( i.hasNext() )
      {
        ConfigListener listener = (ConfigListener) i.next();
        listener.refreshConfig( this );
      }
    }
  }
}
