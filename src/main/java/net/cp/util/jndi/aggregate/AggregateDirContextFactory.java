package net.cp.util.jndi.aggregate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import net.cp.util.log.Log;
import net.cp.util.ped.PEDException;
import net.cp.util.ped.PEDLDAPHost;

/**
 * A <code>javax.naming.spi.InitialContextFactory</code>
 * implementation for creating a JNDI context which
 * aggregates multiple naming directories.  See {@link
 * net.cp.util.jndi.aggregate.AggregateDirContext} for more
 * information.
 * 
 * <p>
 * This factory uses the following JNDI property:
 * </p>
 * 
 * <ul>
 * <li>
 * <code>net.cp.util.jndi.aggregate.socket.timeout</code>: Used to set the default
 * socket timeout for LDAP connections.  The value should be a
 * number of milliseconds, indicating the latency allowed
 * during socket operations.  The default is 2000 ms.  See the
 * {@link net.cp.util.jndi.aggregate.AggregateDirContext
 * AggregateDirContext} description for more details.  This
 * attribute can only be set as a global JNDI property.
 * </li>
 * </ul>
 * 
 * @see net.cp.util.jndi.aggregate.AggregateDirContext
 * @see net.cp.util.jndi.aggregate.TimeoutSocketFactory
 */
public class AggregateDirContextFactory implements InitialContextFactory {
	private static final String ENV_ATTR_SOCKET_TIMEOUT =
			"net.cp.util.jndi.aggregate.socket.timeout";

    private static final Log log =
    	Log.getInstance(AggregateDirContextFactory.class);
    
    /**
     * Cache the PED environments so ped manager doesn't have to
     * be repeatedly created and ped doesn't have to be repeatedly
     * queried.
     */
    private static volatile Map pedEnvs = null;

	/**
	 * Builds the aggregate context. With no provider url, component environments come from
	 * index-suffixed keys in env. With one, they come from the cached PED map keyed by that url,
	 * and a url not in the map gives null.
	 */
	public Context getInitialContext(Hashtable env) throws NamingException {
        Map globalEnv = extractGlobalEnvironment(env);
        
        Collection compEnvs = null;
        String providerUrl = (String)env.get(Context.PROVIDER_URL);
        if (providerUrl == null) {
            if (log.logDebug())
                log.debug("Extracting component environments from aggregate environment.");
            compEnvs = extractComponentEnvironments(env);
        } else {
            if (log.logDebug())
                log.debug("Looking up component environments based on provider url: " + providerUrl);
            // lookup or find the LDAP component environments. pedEnvs is filled only once, by the
            // first lookup that succeeds, and later calls reuse it. A lookup that fails gives an
            // empty map for this call only, so every url yields null.
            Map envs = pedEnvs == null ? findPEDEnvironments(env) : pedEnvs;
            compEnvs = (Collection)envs.get(providerUrl);
        }
        
        // Set the timeout value in the timeout socket factory.  Each sub-context
        // tries to initialize the environment and connect to the LDAP server,
        // so this has to be done very early.
        String timeoutStr = (String)globalEnv.get(ENV_ATTR_SOCKET_TIMEOUT);
        // The timeout is static in TimeoutSocketFactory, so it changes every later socket, not
        // just this context's. A non-numeric value throws NumberFormatException here.
        if (timeoutStr != null) TimeoutSocketFactory.setTimeoutMillis(
        		Integer.parseInt(timeoutStr));

		return new AggregateDirContext(globalEnv, compEnvs);
	}
    
    /**
     * Maps each LDAP host's provider url to the list of component environments sharing its master
     * name. All urls in one group map to the same list object. For example, master M and replica R
     * naming M as master both map to [M's env marked writable, R's env].
     */
    private Map findPEDEnvironments(Hashtable env) {
        Map envsMap = new HashMap();
        PEDManager pedManager = new PEDManager(
        	extractGlobalEnvironment(env),
        	extractComponentEnvironments(env));
        try {

            // create a context environment for each locator host, and
            // each master updater host by its component context provider
            // url.  This way, we can determine which contexts are writable
            // and which are not.
            Map envsByMasterName = new HashMap();
            Set upsHosts = pedManager.getServiceHosts("UPS");
            Set locHosts = pedManager.getServiceHosts("LOC");
            // UPS hosts come first, then LOC hosts not already present by equals, so a host listed
            // under both appears once.
            ArrayList dirHosts = new ArrayList(upsHosts);
            for (Iterator iter = locHosts.iterator(); iter.hasNext();) {
                Object hostObj = iter.next();
                if (! dirHosts.contains(hostObj)) {
                    dirHosts.add(hostObj);
                }
            }
            for (Iterator iter = dirHosts.iterator(); iter.hasNext();) {
                Object hostObj = iter.next();
                // Hosts that are not PEDLDAPHost are skipped.
                if (hostObj instanceof PEDLDAPHost) {
                    PEDLDAPHost pedLDAPHost = (PEDLDAPHost)hostObj;
                    String masterName = pedLDAPHost.getMasterName();
                    // A host with no master name groups under its own name.
                    if (masterName == null) masterName = pedLDAPHost.getName();
                    Collection envs = (Collection)envsByMasterName.get(masterName);
                    if (envs == null) {
                        envs = new ArrayList();
                        envsByMasterName.put(masterName, envs);
                    }
                    
                    Map compEnv = pedLDAPHost.getEnvironment(new HashMap());
                    // Only a master is marked writable; other hosts keep whatever getEnvironment
                    // returned.
                    if (pedLDAPHost.isMaster()) {
                        compEnv.put(
                            ComponentDirContext.ENV_ATTR_WRITABLE, "true");
                    }
                    envs.add(compEnv);
                    envsMap.put(pedLDAPHost.getProviderUrl(), envs);
                }
            }
            pedEnvs = envsMap;
                
        } catch (PEDException ex) {
            log.warning("Error finding PED environments.", ex);
        }
        
        return envsMap;
    }
	
	/**
	 * Keys whose last dot-separated segment parses as an integer belong to a component and are
	 * left out. For example, "java.naming.provider.url.1" goes to a component, while
	 * "java.naming.security.principal" and keys with no dot stay global. Keys must be Strings, or
	 * the cast throws ClassCastException.
	 */
	private Map extractGlobalEnvironment(Hashtable env) {
        HashMap globalEnv = new HashMap();
        for (Iterator iter = env.keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            int lastDotIdx = key.lastIndexOf(".");
            if (lastDotIdx != -1) {
                try {
                    // keys ending in a numeric index belong to a component
                    new Integer(key.substring(1 + lastDotIdx));
                } catch (NumberFormatException ex) {
                    
                    // exclude java.naming.factory.initial
                    if (! key.equals(Context.INITIAL_CONTEXT_FACTORY)) {
                        globalEnv.put(key, env.get(key));
                        if (log.logDebug())
                            log.debug("global jndi env -- " + key + ": "
                                + globalEnv.get(key));
                    }
                }
            } else {
                globalEnv.put(key, env.get(key));
                if (log.logDebug())
                    log.debug("global jndi env -- " + key + ": "
                        + globalEnv.get(key));
            }
        }
        return globalEnv;
	}
    
    /**
     * Groups index-suffixed keys by their integer suffix and strips it. For example,
     * "java.naming.provider.url.2" becomes "java.naming.provider.url" in component 2. Suffixes
     * "01" and "1" land in the same component. The result is the HashMap's values view, so its
     * order does not follow the index.
     */
    private Collection extractComponentEnvironments(Hashtable env) {
        Map compEnvsMap = new HashMap();
        for (Iterator iter = env.keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            int lastDotIdx = key.lastIndexOf(".");
            if (lastDotIdx != -1) {
                try {
                    Integer envIdx = new Integer(key.substring(1 + lastDotIdx));
                    Map compEnv = (HashMap)compEnvsMap.get(envIdx);
                    if (compEnv == null) {
                        compEnv = new HashMap();
                        compEnvsMap.put(envIdx, compEnv);
                    }
                    compEnv.put(
                    	key.substring(0, lastDotIdx),
                    	env.get(key));
                    if (log.logDebug())
                        log.debug("component jndi env -- " + key + ": "
                            + env.get(key));
                } catch (NumberFormatException ex) {}
            }
        }
        return compEnvsMap.values();
    }
    
    /**
     * Will ignore contexts associated with the specified
     * providerUrl (see {@link
     * net.cp.util.jndi.aggregate.AggregateDirContext#getProviderUrl()
     * AggregateDirContext.getProviderUrl()}for discussion of
     * provider urls) for the specified recoverTime.  A
     * component context will be unavailable to the aggregate
     * context from the moment this method is called until the
     * recoverTime elapses.
     * 
     * @param providerUrl the provider url to deactivate
     * @param recoverTime the number of milliseconds from now to leave
     *      the component context deactivated
     */
    public static void deactivateComponentContext(
    	String providerUrl, long recoverTime)
    {
    	// Deactivation is stored per provider url in a static map, so it affects every component
    	// context in the JVM with that url.
    	ComponentDirContext.deactivateComponentContext(
    		providerUrl, recoverTime);
    }

}
