package net.cp.util.distlocks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.cp.util.config.ConfigXPath;
import net.cp.util.config.ConfigXPathException;
import net.cp.util.config.SystemConfigMgr;
import net.cp.util.config.UnknownConfigException;
import net.cp.util.path.PathResolverFactory;

/**
 * @::summary:
 * This class entends between the config file and lmstatus.list
 * It represents the information about locking managers that are running on any server.
 */
class RemoteManagerStatus {

	//xml path of session element in config -> used to store value
	private static final String CONF_SESSION_XPATH = "/ps-conf/session";
		private static final String CONF_SESSION_ATTR = "path";
	//filename of status table
	private static final String FILE_NAME = "lmstatus.list";
	
	/**
	 * Keys are IP strings and values are "active" or "inactive". The list is loaded once here and
	 * written back only by update().
	 */
	private Properties statusList = new Properties();
	
	
	public RemoteManagerStatus() {
		super();
		
		// Load list file
		// getStatusFile creates the file when absent, so a first run loads an empty list.
		try(FileInputStream in = new FileInputStream(getStatusFile())){
			statusList.load(in);
		}catch(FileNotFoundException ne){
			//no list file means there is no-one else running
		}catch(IOException ie){
			throw new RemoteLockingException("Can't access lock manager status file: " + ie);
		}
	}
	
	/**
	 * Gets the IP address of the currently running lock managers
	 */
	public Set getActiveIPs() {
		
		// Only entries whose value is exactly "active" are returned. An empty file gives an empty
		// set.
		Set ips = new HashSet();
		Iterator i = statusList.entrySet().iterator();
		while(i.hasNext()) {
			ListEntry e = new ListEntry((Map.Entry) i.next());
			if(e.isActive()) {
				ips.add(e.getIP());
			}
		}
		
		return ips;
	}
	public void setStatus(String ip, boolean active){
		// Replaces any earlier entry for this ip. Nothing reaches the file until update() is
		// called.
		statusList.setProperty(ip, (active ? "active" : "inactive"));
	}
	public void update(){
		// Write back List
		// Rewrites the whole file from this instance's list, so entries another writer changed
		// after this instance loaded are overwritten.
		try(FileOutputStream out = new FileOutputStream(getStatusFile())){
			statusList.store(out, "Lock manager servers as of:");
		}catch(FileNotFoundException nf){
			// the file exists, so it could not be opened for writing
			throw new RemoteLockingException("Can't write lock manager status file: " + nf.getMessage());
		}catch(IOException ie){
			throw new RemoteLockingException("Can't access lock manager status file: " + ie.getMessage());
		}
	}
	private File getStatusFile(){
		
		File file;
		try{
			SystemConfigMgr confMgr = SystemConfigMgr.getInstance();
			ConfigXPath config = confMgr.getConfig();
			// The directory comes from the path attribute of /ps-conf/session, resolved to a real
			// path. The file is created there if it does not exist.
			file = new File(PathResolverFactory.getResolver().getRealPath(config.getAttrValue(CONF_SESSION_XPATH, CONF_SESSION_ATTR)), FILE_NAME);
			if(!file.exists()){
			    file.createNewFile();
			}
		}catch(UnknownConfigException ue){
			throw new RemoteLockingException("Missing " + CONF_SESSION_XPATH + " in config file");
		}catch(ConfigXPathException ce){
			throw new RemoteLockingException("Missing " + CONF_SESSION_ATTR + " attribute on " + CONF_SESSION_XPATH + " in config file");
		}catch(IOException ie){
			throw new RemoteLockingException("Can't access lock manager status file: " + ie.getMessage());
		}
		return file;
	}

	/**
	 * Wraps one entry of the status list. The setters write through to that entry.
	 */
	private class ListEntry {

		private static final String ACTIVE 	= "active";
		private static final String INACTIVE = "inactive";

		private Map.Entry entry;

		ListEntry(Map.Entry entry) {
			this.entry = entry;
		}

		String getIP() {
			return (String) entry.getKey();
		}
		boolean isActive() {
			return ACTIVE.equals(entry.getValue());
		}
		void setActive() {
			entry.setValue(ACTIVE);
		}
		void setInActive() {
			entry.setValue(INACTIVE);
		}
	}
}
