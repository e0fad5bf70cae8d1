package net.cp.util.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cp.util.gui.SplashWindow;
import net.cp.util.log.Log;
import net.cp.util.path.PathResolverFactory;

import org.w3c.dom.Document;

/**
 * Maps config names to entries: the base file plus every file it includes, recursively. baseName
 * is the default for the overloads that take no name.
 */
public class
ConfigMgr
{
  private static final Log log = Log.getInstance(ConfigMgr.class);
  /**
   * Filled only inside initialize.
   */
  private Map              configFiles = new HashMap();
  private boolean          initialized = false;
  private String           baseName = "default_base_config";

  public
  ConfigFileEntry
  getConfigFile(String name)
  {
    return (ConfigFileEntry)configFiles.get(name);
  }

  public
  Iterator
  configFiles()
  {
    Collection files = configFiles.values();
    return(files == null ? null : files.iterator());
  }

  /**
   * Only the first successful call has any effect; later calls are ignored even with a different
   * name or file.
   */
  public synchronized
  void
  initialize(String name, String fileName, SplashWindow splash)
    throws FileNotFoundException
  {
    if(!initialized)
    {
      if(splash != null)
      {
        splash.setInfo("Initializing Config", 0);
      }

      baseName = name;

      // The file name goes through the path resolver before the file is opened.
      File file = new File( PathResolverFactory.getResolver().getRealPath( fileName ) );
      ConfigFileEntry entry = new ConfigFileEntry( name, file );
      configFiles.put( name, entry );
      // initialized becomes true only after every include has loaded. A missing include file
      // throws and leaves initialized false.
      findIncludes( entry, splash );

      initialized = true;
    }
  }

  /**
   * Adds a ConfigListener to a ConfigFileEntry.
   *
   * @param listener The ConfigListener.
   * @return boolean
   */
  public
  boolean
  addListener(ConfigListener listener)
  {
    // Attaches to the base config named in initialize.
    return addListener( baseName, listener );
  }

  /**
   * Adds a ConfigListener to a ConfigFileEntry.
   *
   * @param name The Name of the ConfigFileEntry to associate the ConfigListener with.
   * @param listener The ConfigListener.
   * @return boolean
   */
  public
  boolean
  addListener(String name, ConfigListener listener)
  {
    ConfigFileEntry entry = (ConfigFileEntry)configFiles.get( name );
    if ( entry == null )
    {
      return false;
    }

    entry.addListener( listener );
    return true;
  }

  /**
   * Removes a ConfigListener from a ConfigFileEntry.
   *
   * @param listener The ConfigListener to be removed.
   * @return boolean
   */
  public
  boolean
  removeListener(ConfigListener listener)
  {
    return removeListener( baseName, listener );
  }

  /**
   * Removes a ConfigListener from a ConfigFileEntry.
   *
   * @param listener The ConfigListener to be removed.
   * @param name The Name of the ConfigFileEntry whose listener is to be removed.
   * @return boolean
   */
  public
  boolean
  removeListener(String name, ConfigListener listener)
  {
    ConfigFileEntry entry = (ConfigFileEntry)configFiles.get( name );
    if ( entry == null )
    {
      return false;
    }

    entry.removeListener( listener );
    return true;
  }

  public
  void
  refreshConfig(String name)
    throws UnknownConfigException
  {
    // Throws if the manager is not initialized or the name is unknown.
    if ( initialized )
    {
      ConfigFileEntry entry = (ConfigFileEntry)configFiles.get( name );
      if ( entry != null )
      {
        entry.refresh();
        return;
      }
      throw new UnknownConfigException( "No config by the name \"" + name + "\"." );
    }
    throw new UnknownConfigException( "Config Manager is not initialized." );
  }

  /**
   * Returns the baseName's ConfigXPath.  This ConfigXPath can be interrogated for
   * configuration values.
   *
   * @return ConfigXPath
   * @throws UnknownConfigException
   */
  public
  ConfigXPath
  getConfig()
    throws UnknownConfigException, ConfigXPathException
  {
    return getPartialConfig( baseName, null );
  }

  /**
   * Returns the ConfigXPath for configName passed in.  This ConfigXPath can
   * be interrogated for specific configuration values.
   *
   * @param name The ConfigFileEntry Name.
   * @return ConfigXPath
   * @throws UnknownConfigException
   */
  public
  ConfigXPath
  getConfig(String name)
    throws UnknownConfigException, ConfigXPathException
  {
    return getPartialConfig( name, null );
  }

   /**
    * Returns a ConfigXPath for a specific path in the baseName.  This ConfigXPath
    * can be interrogated for specific configuration values.
    *
    * @param path The path to get a subset for.
    * @return ConfigXPath
    * @throws UnknownConfigException
    * @throws ConfigXPathException
    */
   public
   ConfigXPath
   getPartialConfig(String path)
     throws UnknownConfigException, ConfigXPathException
   {
     return getPartialConfig( baseName, path );
   }

  /**
   * Returns a ConfigXPath for a specific path in a specific ConfigFileEntry.  This ConfigXPath
   * can be interrogated for specific configuration values.
   *
   * @param path The path to get a subset for.
   * @param name The ConfigFileEntry name.
   * @return ConfigXPath This ConfigXPath
   * @throws UnknownConfigException
   * @throws ConfigXPathException
   */
  public
  ConfigXPath
  getPartialConfig(String name, String path)
    throws UnknownConfigException, ConfigXPathException
  {
    // An unknown name and an entry with no document both report "No config by the name".
    if ( initialized )
    {
      ConfigFileEntry entry = (ConfigFileEntry)configFiles.get(name);
      if ( entry != null )
      {
        Document doc = entry.getDocument();
        if ( doc != null )
        {
          ConfigXPath xPath = new ConfigXPath( doc.getDocumentElement() );
          // A null path returns the document root.
          if ( path != null )
            xPath = xPath.getConfigXPath( path );
          return xPath;
        }
        throw new UnknownConfigException( "No config by the name \"" + name + "\"." );
      }
      throw new UnknownConfigException( "No config by the name \"" + name + "\"." );
    }
    throw new UnknownConfigException( "Config Manager is not initialized." );
  }

  private
  void
  findIncludes(ConfigFileEntry entry, SplashWindow splash)
    throws FileNotFoundException
  {
    if ( log.logDebug() )
      log.debug( "Adding ConfigFileEntry for " + entry.getName() );

    // Includes are loaded depth first. A later include with the same name replaces the earlier
    // entry in the map.
    ConfigXPath doc = new ConfigXPath( entry.getDocument() );
    try
    {
      // "//include" matches include elements at any depth, not only top-level ones.
      List list = doc.getConfigXPaths( "//include" );

      int count = list.size();
      for ( int i = 0; i < count; i++ )
      {
        ConfigXPath includePath = (ConfigXPath) list.get( i );
        String name;
        String path;
        try
        {
          // Each include element supplies the entry name and the file path.
          name = includePath.getAttrValue( "name" );
          path = includePath.getAttrValue( "path" );
        }
        catch ( ConfigXPathException e )
        {
          // An include without its name or path is skipped; the others still load.
          if ( log.logError() )
            log.error( "Skipping an include in " + entry.getName() + ": " + e.getMessage() );
          continue;
        }
        ConfigFileEntry newEntry = new ConfigFileEntry( name, new File( PathResolverFactory.getResolver().getRealPath( path ) ) );
        configFiles.put( name, newEntry );
        findIncludes( newEntry, splash );
      }
    }
    catch ( ConfigXPathException e )
    {
      //No such path "//include"
    }
    // Progress for a file is reported after all of its includes have loaded.
    if ( splash != null )
      splash.setInfo( "Read " + entry.getName() + " Config", 1 );
  }
}
