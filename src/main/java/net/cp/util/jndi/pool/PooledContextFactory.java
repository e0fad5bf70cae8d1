package net.cp.util.jndi.pool;

import java.util.Hashtable;

import javax.naming.NamingException;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.jndi.DirContextWrapperFactory;
import net.cp.util.log.Log;

/**
 * Pooled search results wrapper for JNDI, this pools existing network connections for reuse in the
 * future.  A client gets a pooled connection, uses it, and returns it to the pool on close, hence
 * the name.
 */
public class PooledContextFactory extends DirContextWrapperFactory
{
    private static final Log log = Log.getInstance(PooledContextFactory.class);
    private static final int DEFAULT_MAX_MEMBERS = 10;
    private static final int DEFAULT_EXPIRE_TIME = 300;

    @Override
    protected DirContextWrapper createInitialContext(Hashtable env) throws NamingException
    {
        return new PooledDirContext(getPool(env));
    }

    /**
     * Switches pooling on in the caller's table and returns that same table, so the caller's
     * environment is changed. The pool's size and expire time become system properties.
     */
    private static synchronized Hashtable getPool(Hashtable env)
    {
        int max = DEFAULT_MAX_MEMBERS;
        int expire = DEFAULT_EXPIRE_TIME;
        String maxString = (String) env.get(PooledDirContext.MAX_POOL_MEMBERS);
        String expireString = (String) env.get(PooledDirContext.POOL_EXPIRE_TIME);
        if (maxString != null)
        {
            try
            {
                max = Integer.parseInt(maxString);
            }
            catch (NumberFormatException e)
            {
                if (log.logError())
                    log.error("Error setting max pool members, using default");
            }
        }
        // An unparseable value is replaced by the default, so "abc" is written as "10".
        maxString = Integer.toString(max);  // Normalise a potentially invalid property here
        if (expireString != null)
        {
            try
            {
                expire = Integer.parseInt(expireString);
            }
            catch (NumberFormatException e)
            {
                if (log.logError())
                    log.error("Error setting pool expire time, using default");
            }
        }
        // The default 300 seconds becomes "300000". Values above 2147483 seconds overflow int.
        expireString = Integer.toString(expire * 1000); // Expire time is configured in seconds, the pool timeout takes milliseconds

        // Pooling is always switched on for contexts from this factory.
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        // The JDK reads these two only as system properties, and only once, when its LDAP pool is
        // first used, so they apply to the whole JVM.
        System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", maxString);
        System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", expireString);
        return env;
    }
}
