package net.cp.util.jndi;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import net.cp.util.log.Log;

/**
* Most of the DirContexts we use in wrapping {@link javax.naming.directory.DirContext DirContext}
* code contain nested {@link javax.naming.directory.DirContext DirContext} objects that need to
* be wrapped by them. You can always return the primary wrapped object, but extensions
* of the {@link DirContextWrapper DirContextWrapper} would never recognize objects coming out of it.
* This particular wrapper wraps an {@link javax.naming.NamingEnumeration NamingEnumeration}
* and wherever an {@link javax.naming.ldap.LdapContext LdapContext} object
* is obtained from {@link #nextElement()} or {@link #next()} we rewrap that into our
* {@link DirContextWrapper DirContextWrapper}.
*/
public class NamingEnumerationWrapper implements NamingEnumeration
{
    // Constants
    /** Log for reporting. */
    private static final Log log = Log.getInstance( NamingEnumerationWrapper.class );
    
    // Member Data
    /** The wrapped {@link javax.naming.NamingEnumeration NamingEnumeration} */
    private NamingEnumeration wrapped = null;
    /** The {@link net.cp.util.jndi DirContext} wrapper we use */
    private DirContextWrapper ctx = null;
    
    // Constructors
    
    /**
    * <p>
    * Wraps a DirContext inside of an enumeration wrapping the elements
    * as this wrapper gets elements from its wrapped enumeration.
    * </p>
    * @param ne the {@link javax.naming.NamingEnumeration NamingEnumeration}
    * to be wrapped by this object.
    * @param ctx an element wrapping {@link net.cp.util.jndi DirContext} wrapper
    */
    NamingEnumerationWrapper( NamingEnumeration ne, DirContextWrapper ctx )
    {
        // Neither argument is checked here. Both are used on every call to nextElement or next.
        wrapped = ne;
        this.ctx = ctx;
    }
    
    // methods
    /**
    * Returns the next element from this enumeration.<br>
    * In addition, whenever elements are LdapContexts, this method will
    * create an on the fly wrapper of type {@link net.cp.util.jndi DirContextWrapper}
    * for them. Wrapping failures are logged and the unwrapped element is returned.
    * @see java.util.Enumeration#nextElement()
    */
    public Object nextElement()
    {
        // Only LdapContext elements are rewrapped; every other element passes through unchanged.
        Object obj = wrapped.nextElement();
        
        if ( obj instanceof LdapContext )
        {
            // nextElement cannot throw NamingException under the Enumeration contract. A wrapping
            // failure is therefore logged and the unwrapped LdapContext is returned.
            try
            {
                obj = ctx.createWrapper( ( LdapContext ) obj );
            }
            catch ( NamingException e )
            {
                if ( log.logError() )
                {
                    log.error( "NamingException while wrapping DirContext: " + e.getMessage() );
                }
            }
        }
        return obj;
    }
    
    /**
    * Simple delegation to the wrapped enumeration. Does no DirContext
    * wrapping here.
    * @see java.util.Enumeration#hasMoreElements()
    */
    public boolean hasMoreElements()
    {
        return wrapped.hasMoreElements();
    }
    
    /**
    * Returns the next element from this enumeration.<br>
    * In addition, whenever elements are LdapContexts, this method will
    * create an on the fly wrapper of type {@link net.cp.util.jndi DirContextWrapper}
    * for them.
    * @see javax.naming.NamingEnumeration#next()
    */
    public Object next() throws NamingException
    {
        Object obj = wrapped.next();
        
        if ( obj instanceof LdapContext )
        {
            // next may throw NamingException, so a wrapping failure propagates to the caller
            // instead of being logged.
            obj = ctx.createWrapper( ( LdapContext ) obj );
        }
        
        return obj;
    }
    
    /**
    * Simple delegation to the wrapped enumeration. Does no DirContext
    * wrapping here.
    * @see javax.naming.NamingEnumeration#close()
    */
    public void close() throws NamingException
    {
        // Closing this wrapper closes the wrapped enumeration.
        wrapped.close();
    }
    
    /**
    * Simple delegation to the wrapped enumeration. Does no DirContext
    * wrapping here.
    * @see javax.naming.NamingEnumeration#hasMore()
    */
    public boolean hasMore() throws NamingException
    {
        return wrapped.hasMore();
    }
}
