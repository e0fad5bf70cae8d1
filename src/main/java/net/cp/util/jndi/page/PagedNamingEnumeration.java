package net.cp.util.jndi.page;

import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import net.cp.util.log.Log;

/**
 * Enumeration that pulls back multiple pages of results transparently based on the connection
 * supporting PagedResultControls.
 */
class PagedNamingEnumeration implements NamingEnumeration
{
    /**
     * Runs the same method with the same arguments once per page. Each repeat carries the cookie
     * from the previous page's response.
     */
    private static final Log log = Log.getInstance(PagedNamingEnumeration.class);
    private NamingEnumeration wrapped;
    private int pageSize;
    private Method m;
    private LdapContext ctx;
    private Object[] args;
    private String providerURL;
    private String methodSig;

    PagedNamingEnumeration(LdapContext ctx, int pageSize, Method m, Object[] args) throws NamingException
    {
        this.m = m;
        this.args = args;
        this.pageSize = pageSize;

        try
        {
            // This must happen before setUpWrapped() below, or the first page is requested without
            // paging. The enumeration pages through a context of its own, so another list or search
            // on ctx, even while this one is read, neither carries nor changes its controls.
            this.ctx = ctx.newInstance(new Control[]{new PagedResultsControl(pageSize, Control.CRITICAL)});
        }
        catch (IOException e)
        {
            NamingException ne = new NamingException("Unable to create paged results control");
            ne.initCause(e);
            throw ne;
        }

        // These values are only filled when debug logging is on at construction; otherwise they
        // stay null.
        if(log.logDebug())   // Cache values used in logging
        {
            providerURL = (String) ctx.getEnvironment().get("java.naming.provider.url");
            methodSig = m.getName() + "(";
            for (int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                // String arguments appear as their value and other objects as their simple class
                // name. For example, a SearchControls argument gives "search(ou=x, (cn=*),
                // SearchControls)".
                methodSig += arg == null ? "null" : arg instanceof String ? (String) arg :
                    arg.getClass().getSimpleName();
                if (i < args.length - 1)
                    methodSig += ", ";
            }
            methodSig += ")";
        }
        setUpWrapped();
    }

    private void setUpWrapped() throws NamingException
    {
        try
        {
            wrapped = (NamingEnumeration) m.invoke(ctx, args);
        }
        catch (IllegalArgumentException e)
        {
            NamingException ex = new NamingException();
            ex.setRootCause(e);
            throw ex;
        }
        catch (IllegalAccessException e)
        {
            NamingException ex = new NamingException();
            ex.setRootCause(e);
            throw ex;
        }
        catch (InvocationTargetException e)
        {
            // The JNDI methods invoked here declare only NamingException, so the underlying
            // exception is rethrown as itself.
            throw (NamingException) e.getTargetException();
        }
    }

    @Override
    public boolean hasMore() throws NamingException
    {
        boolean more = wrapped.hasMore();
        // The current page is exhausted. A cookie in the paged response control means the server
        // holds more results, so the same call is repeated with that cookie.
        if (!more)
        {
            Control[] respCtl = ctx.getResponseControls();

            // Search for the response control we're looking for and check the contents; a server
            // that ignored paging sends none
            for (int i = 0; respCtl != null && i < respCtl.length; i++)
            {
                if (respCtl[i] instanceof PagedResultsResponseControl)
                {
                    byte[] cookie = ((PagedResultsResponseControl) respCtl[i]).getCookie();
                    if (cookie != null)
                    {
                        try
                        {
                            // Follow-up pages are marked critical, so the server must honour the
                            // cookie or fail the request.
                            ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie,
                                Control.CRITICAL)});
                        }
                        catch (IOException e)
                        {
                            NamingException ex = new NamingException();
                            ex.setRootCause(e);
                            throw ex;
                        }
                        if(log.logDebug())
                        {
                            log.debug("Fetching next page of results for [" + methodSig + "] operation on [" +
                                providerURL + "]");
                        }
                        setUpWrapped();
                        more = true;
                    }
                    break;  // Only the first paged response control is used; a cookie means more results
                }
            }
            // The last page has been read: the enumeration's own context is closed, which hands
            // back its share of the connection.
            if (!more)
                ctx.close();
        }
        return more;
    }

    @Override
    public boolean hasMoreElements()
    {
        try
        {
            return hasMore();
        }
        catch (NamingException e)
        {
            // Enumeration cannot throw NamingException, so any error here simply ends iteration.
            return false;
        }
    }

    @Override
    public Object next() throws NamingException
    {
        // Without this call, crossing a page boundary would make wrapped.next() fail instead of
        // moving to the next page.
        hasMore();  // Make sure the next page is fetched before we try to pull the next item
        return wrapped.next();
    }

    @Override
    public Object nextElement()
    {
        try
        {
            return next();
        }
        catch (NamingException e)
        {
            // Enumeration only allows NoSuchElementException, so the NamingException is kept as
            // its cause.
            throw (NoSuchElementException) new NoSuchElementException().initCause(e);
        }
    }

    @Override
    public void close() throws NamingException
    {
        // The enumeration's own context is closed; the PagedDirContext's context stays open. After
        // close, this enumeration cannot be used again.
        ctx.close();
        ctx = null;
        NamingEnumeration tmp = wrapped;
        wrapped = null;		// Discard the reference to the wrapped class
        tmp.close();
    }
}
