package net.cp.util.jndi.cache;

import java.util.Hashtable;

import javax.naming.NamingException;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.jndi.DirContextWrapperFactory;

/**
 * A simple implementation of {@link javax.naming.spi.InitialContextFactory} that
 * returns an {@link net.cp.util.jndi.cache.CachingDirContext}.
 */
public class CachingContextFactory extends DirContextWrapperFactory {
    
    /**
     * Creates a {@link net.cp.util.jndi.cache.CachingDirContext} wrapped
     * {@link javax.naming.directory.DirContext}
     * @param env environment summary.
     * @return a {@link javax.naming.directory.DirContext} instance.
     */
    protected DirContextWrapper createInitialContext(Hashtable env)
    throws NamingException {
        // Each initial context is a CachingDirContext, so contexts built from equal environments
        // share one attribute cache.
        return new CachingDirContext(env);
    }
}
