package net.cp.util.distlocks;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;
import net.cp.util.log.Log;

/**
 * @::summary:
 * loads and initialises the lock manager for this process
 */
public class ServiceLoaderRMI implements ServiceLoaderInterface {
	
	//logging
	private static final Log log = Log.getInstance(ServiceLoaderRMI.class);
	
		
	/**
	 * Registry port, also used in every lookup and bind URL. It is 1099 until readConfig replaces
	 * it.
	 */
	private int 	port;
	
	//default the blocking constraints	
  private long lockBlockWait = -1L;
  /**
   * Stays -1 when the loader attribute is missing or not numeric. It is passed unchanged to
   * RemoteManager.initialize.
   */
  private long lockBlockMax = -1L;
	
	
	public ServiceLoaderRMI() {
		super();
		
		// Defaults
		port 	= Registry.REGISTRY_PORT;
	}

   /**
    * Marks this host inactive in the shared status file before the local manager is shut down.
    */
   public void unLoadService()
   {
      // Choose handle to local service
      String localIP = getLocalIP();

      // Mark local lock manager as inactive
      RemoteManagerStatus ms = new RemoteManagerStatus();

      ms.setStatus(localIP, false);
      ms.update();

      RemoteManager.shutdown();
   }
	/**
	 * Using the configuration load local resources 
	 */	
	public void loadService(ConfigXPath svcConf) {
		
		try{

			// Choose handle to local service
			String localIP = getLocalIP();
			
			// Must run before startRegistry and makeRMIURL because it sets the port they use. The
			// IPs are read before the local one is marked active, so this host appears only if an
			// earlier run left it active.
			Set ips = readConfig(svcConf, localIP);

			startRegistry();
			// Only managers that answered a lookup are handed to initialize.
			Set lms = loadRemotes(ips);
			RemoteManager.initialize(lockBlockWait, lockBlockMax, lms);
			
			// Rebind local manager - may be multiple runs so use rebind
			RemoteManager m = RemoteManager.getInstance();
			// rebind replaces any binding left under the same URL by an earlier run.
			bindIntoRMI(m, localIP);
			
		}catch(RemoteException re){
			if (log.logError()) log.error("Couldn't initialise lock manager.");
			// This host is marked inactive again, and the caller learns that no manager runs.
			unLoadService();
			throw new RemoteLockingException(re);
		}
	}
	public Set readConfig(ConfigXPath svcConf, String localIP){
		
		// Read config info
		port = getRMIPort(svcConf);
		
		// Read timing constraints
		lockBlockWait = getLockBlockWait(svcConf);
		lockBlockMax = getLockBlockMax(svcConf);
		
		// Read active lock managers and mark local one as active
		RemoteManagerStatus ms = new RemoteManagerStatus();
		Set ips = ms.getActiveIPs();

		ms.setStatus(localIP, true);
		ms.update();

		return ips;
	}
	private int getRMIPort(ConfigXPath svcConf){
		try {
         // Read config info
          String portStr = svcConf.getAttrValue("loader","port");
          // A non-numeric port throws NumberFormatException, which is not caught here.
          return Integer.parseInt(portStr);
			}catch(ConfigXPathException ce){
			   String msg = "Couldn't read lock server RMI port from server config";
			   if (log.logError()) log.error(msg);
				throw new RuntimeException(msg); 
			}
   }
   
   private long getLockBlockWait(ConfigXPath svcConf){
	   try{
		   String val = svcConf.getAttrValue("loader", "lock-block-wait");
		   return Long.parseLong(val);
		   
	   }catch(ConfigXPathException cpe){
		   if(log.logInformation()){
			   log.information("lock-block-wait not specified; using default value");
		   }
	   }catch(NumberFormatException nfe){
		   if(log.logWarning()) {
			   log.warning("lock-block-wait value not valid; using default value");
		   }
	   }
	   // Returned both when the attribute is missing and when it is not a number.
	   return -1L;
   }
   private long getLockBlockMax(ConfigXPath svcConf){
	   try{
		   String val = svcConf.getAttrValue("loader", "lock-block-max");
		   return Long.parseLong(val);
		   
	   }catch(ConfigXPathException cpe){
		   if(log.logInformation()){
			   log.information("lock-block-max not specified; using default value");
		   }
	   }catch(NumberFormatException nfe){
		   if(log.logWarning()) {
			   log.warning("lock-block-max value not valid; using default value");
		   }
	   }
	   return -1L;
   }

   /**
    * Dynamically loads all remote managers specified in the supplied Set.
    * A RemoteManager is bound into RMI and if the manager can be found by
    * a RMI lookup on the address it has bound against it is added to the list
    * of remote managers - the set of remote managers is then returned.
    * @param ips Set of ip address
    * @return Set of remote managers
    */
   private Set loadRemotes(Set ips) {
   	
   	// Prepare
   	Set remotes = new HashSet();
   	
   	// Iterate over ips - look for real remotes
   	Iterator i = ips.iterator();
   	while(i.hasNext()){
   		String ip = (String)i.next();
   		String url = makeRMIURL(ip);
   		
   		// Get Remote Lock Manager
   		try{
   			
   			// Hosts with nothing bound or unreachable are logged at debug and skipped.
   			RemoteManagerRMI m = (RemoteManagerRMI)Naming.lookup(url);
   			remotes.add(m);
   		}catch(MalformedURLException mf){
   			//Won't happen!
   		}catch(NotBoundException nb){
				if (log.logDebug()) log.debug("Remote Lock Manager not up on " + ip);
   		}catch(RemoteException re){
				if (log.logDebug()) log.debug("Remote Lock Manager not up on " + ip);
   		}
   	}
   	return remotes;
   }
   private void bindIntoRMI(RemoteManager m, String localIP){
   	
   	try{
   		// Bind into RMI on unique name
   		String url = makeRMIURL(localIP);
   		Naming.rebind(url, m);
   	}catch(MalformedURLException mf){
			//Won't Happen
	   }catch(RemoteException re){
			if (log.logDebug()) log.debug("Couldn't bind lock manager into RMI",re);
			else if (log.logError()) log.error("Couldn't bind lock manager into RMI");
   	}
   }
   private String makeRMIURL(String ip){
   	
   	//Create name
	   StringBuffer rmiurl = new StringBuffer();
	   // An IPv6 address goes in brackets, as URLs write it
	   rmiurl.append("rmi://").append(ip.indexOf(':') < 0 ? ip : "[" + ip + "]").append(':').append(port).append('/').append("LockManager");
	   return rmiurl.toString();
   }
   /** 
    * Find own Inet Address
    */
   private String getLocalIP(){
   	
	   try {
	  	   return InetAddress.getLocalHost().getHostAddress();
		}catch(UnknownHostException e){
			if (log.logEmergency()) 
				log.emergency("Couldn't determine local host IP, TCP/IP networking may be mis-configured: " + e.getMessage() );
			// No status entry can be written without the address.
			throw new RemoteLockingException(e);
	   }
   }   
   private void startRegistry(){
	   try{
		   // A RemoteException here is taken to mean a registry is already running on the port.
		   LocateRegistry.createRegistry(port);
	   }catch(RemoteException re){
		   /* ignore registry already running */
	   }
   }
}
