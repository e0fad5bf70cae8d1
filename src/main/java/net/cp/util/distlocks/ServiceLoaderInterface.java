package net.cp.util.distlocks;

import net.cp.util.config.ConfigXPath;

/**
* Loads and unloads a service using its configuration.
*/
public interface ServiceLoaderInterface {
	
	/**
	 * Starts the service from its configuration element. unLoadService reverses it.
	 */
	public void loadService(ConfigXPath svcConf);
   public void unLoadService();
}
