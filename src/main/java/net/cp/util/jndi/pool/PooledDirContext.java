/*
 * Wraps a context opened with pooling switched on by PooledContextFactory, and hands any context
 * passed to createWrapper back unwrapped. When debug logging is on at construction, it records the
 * opening time, and close logs how long the context was out.
 */
package net.cp.util.jndi.pool;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.log.Log;

class PooledDirContext extends DirContextWrapper
{
    private static final Log LOG = Log.getInstance(PooledDirContext.class);
    public static final String MAX_POOL_MEMBERS = "net.cp.util.jndi.pool.max";
    public static final String POOL_EXPIRE_TIME = "net.cp.util.jndi.pool.expire";
    private long checkout;

    PooledDirContext(Hashtable env) throws NamingException
    {
        super(env);
        if (LOG.logDebug())
        {
            checkout = System.currentTimeMillis();
            LOG.debug("Borrorwing [" + getWrapped() + "]");
        }
    }

    @Override
    protected DirContext createWrapper(DirContext ctx) throws NamingException
    {
        return ctx;
    }

    @Override
    public void close() throws NamingException
    {
        try
        {
            super.close();
        }
        finally
        {
            // Logged in finally, so the time the context was out is reported even if closing the
            // wrapped context throws.
            if (LOG.logDebug())
                LOG.debug("Returning [" + getWrapped() + "] after " + (System.currentTimeMillis() - checkout) + " ms out.");
        }
    }
}
