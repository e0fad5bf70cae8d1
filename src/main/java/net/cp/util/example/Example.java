package net.cp.util.example;

import net.cp.util.config.ConfigMgr;
import net.cp.util.config.SystemConfigMgr;
import net.cp.util.distlocks.Lock;
import net.cp.util.distlocks.LockClient;
import net.cp.util.distlocks.Lockable;
import net.cp.util.distlocks.ServiceLoaderRMI;
import net.cp.util.log.Log;
import net.cp.util.security.StringCipher;

/**
 * What a program using the library does: loads conf/ps-conf.xml, sets logging up from it, reads a
 * value, encrypts and decrypts a string and takes and releases a lock. With the argument
 * "lock-service" it first starts this host's lock manager, so that the lock is shared with the
 * managers of the other hosts, and holds the lock for a few seconds.
 */
public class
Example
{
  public static
  void
  main(String[] args)
    throws Exception
  {
    ConfigMgr config = SystemConfigMgr.getInstance();
    config.initialize( "base", "conf/ps-conf.xml", null );
    Log.initialize();
    Log log = Log.getInstance( Example.class );
    log.notice( "Configuration loaded" );

    System.out.println( "Read greeting: " + config.getConfig().getTextValue( "/ps-conf/example/greeting" ) );

    StringCipher cipher = StringCipher.getInstance();
    String secret = cipher.encryptString( "a secret" );
    System.out.println( "Encrypted: " + secret );
    System.out.println( "Decrypted: " + cipher.decryptString( secret ) );

    boolean service = args.length > 0 && args[0].equals( "lock-service" );
    ServiceLoaderRMI loader = new ServiceLoaderRMI();
    if ( service )
      loader.loadService( config.getPartialConfig( "/ps-conf/lockmanager" ) );

    Lockable resource = new Lockable()
    {
      public String getLockableID()
      {
        return "example-resource";
      }
    };
    LockClient locker = LockClient.getInstance();
    Lock lock = locker.lock( resource, Lock.WRITE );
    System.out.println( "Got WRITE lock on " + resource.getLockableID() );
    if ( service )
      Thread.sleep( 3000 );
    locker.release( lock );
    System.out.println( "Released lock on " + resource.getLockableID() );

    if ( service )
    {
      loader.unLoadService();
      // The RMI runtime keeps the JVM alive once the service has been started
      System.exit( 0 );
    }
  }
}
