package net.cp.util.jndi.page;

import java.util.Hashtable;

import javax.naming.NamingException;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.jndi.DirContextWrapperFactory;

/**
 * Paged search results wrapper for JNDI, allows search operations which return more results than
 * the server will send back in one set to get around those server-side restrictions.
 */
public class PagedContextFactory extends DirContextWrapperFactory
{
    /**
     * Every initial context is a PagedDirContext built from the caller's environment, so the page
     * size property is read from that same table.
     */
    @Override
    protected DirContextWrapper createInitialContext(Hashtable env) throws NamingException
    {
        return new PagedDirContext(env);
    }
}
