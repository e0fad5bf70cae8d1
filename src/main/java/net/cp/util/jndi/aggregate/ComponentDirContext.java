package net.cp.util.jndi.aggregate;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import net.cp.util.log.Log;

/**
 * One directory inside an aggregate. It merges the global and component environments, carries the
 * readable and writable flags, and shares a deactivation state per provider url across all
 * instances.
 */
class ComponentDirContext extends InitialDirContext {

    private static final Log log =
        Log.getInstance(ComponentDirContext.class);
	
    static final String ENV_ATTR_PREFIX = 
    	"net.cp.util.jndi.aggregate.component.";
    
    static final String ENV_ATTR_INITIAL_CONTEXT_FACTORY = ENV_ATTR_PREFIX
    	+ "factory.initial";
    
    static final String ENV_ATTR_READABLE = ENV_ATTR_PREFIX + "readable";
    
    static final String ENV_ATTR_WRITABLE = ENV_ATTR_PREFIX + "writable";
    
    static final String ENV_ATTR_RECOVER_TIME = ENV_ATTR_PREFIX + "recovertime";
    
    static final String ENV_ATTR_DEACTIVATED = ENV_ATTR_PREFIX + "deactivated";
    
    /**
     * 300000 ms, five minutes.
     */
    static final long DEFAULT_RECOVER_TIME = 300000L;
	
    /**
     * This only needs to contain the provider urls which have
     * been deactivated.
     */
    private static HashMap activateTimes = new HashMap();

    private Map compEnv;
    
    private Map globalEnv;

    /**
     * This env contains all three sets of environment properties:
     * componenent-specific, global and default properties.
     */
    Hashtable env = null;
    
    /**
     * Updating is allowed to this component.  Even if there
     * are several components which do not allow updating,
     * there should be one component which does.
     */
    private boolean isWritable_;
    
    /**
     * Reading is allowed on this component (in the metadir context).
     */
    private boolean isReadable_;
    
    private long recoverTime;
    
	ComponentDirContext(Map compEnv, Map globalEnv) throws NamingException {
		// Lazy construction delays connecting until initialize(), so the merged env can be built
		// first.
		super(true);
        this.compEnv = compEnv;
        this.globalEnv = globalEnv;
		
        // add the global, then the component-specific JNDI
        // properties so that the component-specific ones win.
        env = new Hashtable(globalEnv);
        env.putAll(compEnv);
        // Swaps in the component's own factory. If neither the component nor the global
        // environment gives one, JNDI's default factory is used.
        if (env.get(ENV_ATTR_INITIAL_CONTEXT_FACTORY) != null)
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                env.get(ENV_ATTR_INITIAL_CONTEXT_FACTORY));
        
        // remove the JNDI property which identifies this context's
        // LDAP provider factory.
        env.remove(ENV_ATTR_INITIAL_CONTEXT_FACTORY);
        
        String isWritableStr = (String)env.get(ENV_ATTR_WRITABLE);
        // Writable defaults to false. Readable defaults to true, and any explicit value other than
        // "true" disables it.
        isWritable_ = isWritableStr != null
        	&& isWritableStr.equalsIgnoreCase("true");
        String isReadableStr = (String)env.get(ENV_ATTR_READABLE);
        isReadable_ = isReadableStr == null
        	|| isReadableStr.equalsIgnoreCase("true");
        
        // identify the recover time for deactivated component contexts
        String recoverTimeStr = (String)env.get(ENV_ATTR_RECOVER_TIME);
        try {
            // A missing or unparsable value gives the five-minute default. A negative number is
            // accepted as is.
            recoverTime = recoverTimeStr == null
                ? DEFAULT_RECOVER_TIME
                : Long.parseLong(recoverTimeStr);
        } catch (NumberFormatException ex) {
            recoverTime = DEFAULT_RECOVER_TIME;
        }
        
        if (log.logDebug()) {
            log.debug("\treadable: " + isReadable_);
            log.debug("\twritable: " + isWritable_);
            log.debug("\trecover time: " + recoverTime);
        }

        // read the optional deactivated state and keep it
        // out of the environment passed to the provider.
        String deactivatedStr = (String)env.get(ENV_ATTR_DEACTIVATED);
        boolean shouldDeactivate = deactivatedStr != null
            && deactivatedStr.equalsIgnoreCase("true");
        // Removed even when its value is not "true".
        env.remove(ENV_ATTR_DEACTIVATED);
		
        // the LDAP connect timeout is replaced by the aggregate socket timeout
        if (env.get("com.sun.jndi.ldap.connect.timeout") != null) {
            log.warning("The 'com.sun.jndi.ldap.connect.timeout' attribute"
                + " is not compatible with AggregateDirContext."
                + "  Use 'net.cp.util.jndi.aggregate.socket.timeout'"
                + " instead.");
            env.remove("com.sun.jndi.ldap.connect.timeout");
        }
        
        if (shouldDeactivate) {
            // A later successful initialize() calls activate(), which clears this deactivation.
            deactivate();
        }
	}
    
    /**
     * Subclasses can override to specify additional
     * initialization functionality.
     * 
     * @throws NamingException
     */
    void initialize() throws NamingException {
        if (log.logDebug())
		    log.debug("Initializing component context for provider url: "
				+ getProviderUrl());
		// Connects with env. On NamingException, activate() is not reached, so any deactivation
		// for this url stays.
		super.init(env);
		if (log.logDebug())
		    log.debug("Successfully initialized environment for "
				+ getProviderUrl());
        
        // Only activate this component directory context if
        // it initialized successfully.
        activate();
    }
	
	/**
	 * The environment specific to this component, i.e.
	 * as set in this component's factory.
	 */
	public Map getComponentEnvironment() {
        return compEnv;
	}
	
	/**
	 * Get the global or default environment (containing
     * <i>unbound</i> java.naming.* properties).
	 */
	public Map getGlobalEnvironment() {
        return globalEnv;
	}
	
    /**
     * Will return a <code>java.util.Hashtable</code> which
     * contains the component-specific JNDI properties and
     * <code>java.naming.*</code> <i>unbound</i> properties.
     * This properties returned are similar to those applied
     * by {@link
     * net.cp.util.jndi.aggregate.AggregateDirContextFactory
     * AggregateDirContextFactory} except that the prefixed
     * properties are not returned.
     */
    public Hashtable getEnvironment() throws NamingException {
        try {
            return super.getEnvironment();
        } catch (NamingException ex) {
            // This fallback merges the raw maps, so prefixed component attributes appear here even
            // though the provider env lacks them.
            Hashtable env = new Hashtable(globalEnv);
            env.putAll(compEnv);
            return env;
        }
    }
    
    boolean isReadable() {
        return isReadable_;
    }
    
    boolean isWritable() {
        return isWritable_;
    }
    
	/**
	 * Active only when no entry exists for this url. The stored time is not compared with the
	 * clock here.
	 */
	boolean isActive() {
        return activateTime() == 0L;
	}
	
	void activate() {
		synchronized (activateTimes) {
			activateTimes.remove(getProviderUrl());
		}
	}
	
	void deactivate() {
        deactivateComponentContext(getProviderUrl(), recoverTime);
	}
	
	static void deactivateComponentContext(
		String providerUrl, long recoverTime)
	{
        synchronized (activateTimes) {
			// Stores an absolute time, now plus recoverTime. A second call for the same url
			// overwrites the first.
			activateTimes.put(
                providerUrl,
                new Long(System.currentTimeMillis() + recoverTime));
		}
	}
	
	long activateTime() {
		Long activateTime;
		synchronized (activateTimes) {
			activateTime = (Long)activateTimes.get(getProviderUrl());
		}
		if (activateTime == null)
            return 0L;
		return activateTime.longValue();
	}

	/**
	 * Get the provider url for this context's LDAP server.
	 */
	public String getProviderUrl() {
        // This url is the key for activation state. It is read from this component's own env,
        // since getEnvironment() would connect to the server.
        return (String)env.get(Context.PROVIDER_URL);
	}

}
