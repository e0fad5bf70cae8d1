/*
 * Wraps a directory context so that list, listBindings and the four String-named search calls
 * return enumerations that fetch their results page by page. Each override looks up its DirContext
 * method by index in two parallel static tables. It hands that method, its arguments and the page
 * size to PagedNamingEnumeration, which calls the method again for each page. The page size is
 * read from the environment property at construction and defaults to 100. Contexts given to
 * createWrapper that are LdapContexts are wrapped the same way.
 */
package net.cp.util.jndi.page;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.log.Log;

/**
 * An implementation of <code>DirContext</code> that allows retrieval of more than the typical
 * maximum number of results from a search.
 */
class PagedDirContext extends DirContextWrapper
{
    private static final Log log = Log.getInstance(PagedDirContext.class);
    public static final String PAGE_SIZE_PROP = "net.cp.util.jndi.page.pagesize";
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * These are parallel tables: entry i of METHOD_NAMES and METHOD_ARGS together name one
     * DirContext method. For example, index 4 is search(String, String, Object[], SearchControls).
     * Each override below passes its own index to getMethod.
     */
    private static final String[] METHOD_NAMES = new String[6];
    private static final Class[][] METHOD_ARGS = new Class[METHOD_NAMES.length][];
    static
    {
        METHOD_NAMES[0] = "list";
        METHOD_ARGS[0] = new Class[] {String.class};
        METHOD_NAMES[1] = "listBindings";
        METHOD_ARGS[1] = new Class[] {String.class};
        METHOD_NAMES[2] = "search";
        METHOD_ARGS[2] = new Class[] {String.class, Attributes.class, String[].class};
        METHOD_NAMES[3] = "search";
        METHOD_ARGS[3] = new Class[] {String.class, Attributes.class};
        METHOD_NAMES[4] = "search";
        METHOD_ARGS[4] = new Class[] {String.class, String.class, Object[].class, SearchControls.class};
        METHOD_NAMES[5] = "search";
        METHOD_ARGS[5] = new Class[] {String.class, String.class, SearchControls.class};
    }
    /**
     * Set once per instance by setupPagesize; it stays 100 when the property is absent or not a
     * number.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * Used only by createWrapper; the page size comes from the given context's own environment,
     * not from this instance.
     */
    private PagedDirContext(LdapContext ctx) throws NamingException
    {
        super(ctx);
        setupPagesize(ctx.getEnvironment());
    }

    /**
     * Reached from PagedContextFactory with the caller's environment, which also supplies the page
     * size property.
     */
    PagedDirContext(Hashtable env) throws NamingException
    {
        super(env);
        setupPagesize(env);
    }

    @Override
    protected DirContext createWrapper(DirContext ctx) throws NamingException
    {
        // PagedNamingEnumeration needs an LdapContext to attach the paged results control, so
        // other contexts are returned unchanged and do not page.
        if (ctx instanceof LdapContext)
        {
            return new PagedDirContext((LdapContext) ctx);
        }
        return ctx;
    }

    private void setupPagesize(Hashtable env)
    {
        // The value is cast to String, so the property must be given as text such as "500", not as
        // an Integer.
        String pageString = (String) env.get(PAGE_SIZE_PROP);
        if (pageString == null)
        {
            if (log.logInformation())
            {
                log.information("Using default page size of [" + DEFAULT_PAGE_SIZE + "] for connection to [" +
                    env.get("java.naming.provider.url") + "]");
            }
        }
        else
        {
            try
            {
                // A value such as "500" replaces the default; on a parse failure the field is left
                // untouched, which is why the error message below can report pageSize as the
                // default still in use.
                pageSize = Integer.parseInt(pageString);
                if (log.logInformation())
                {
                    log.information("Using specified page size of [" + pageSize + "] for connection to [" +
                        env.get("java.naming.provider.url") + "]");
                }
            }
            catch (NumberFormatException e)
            {
                if (log.logError())
                {
                    log.error("Unable to use specified page size of [" + pageString + "] for connection to [" +
                        env.get("java.naming.provider.url") + "], using default [" + pageSize + "] instead.");
                }
            }
        }
    }

    /**
     * Resolves the table entry at index to the Method that PagedNamingEnumeration calls for each
     * page; reflection failures are rethrown as NamingException with the original as cause.
     */
    private Method getMethod(int index) throws NamingException
    {
        try
        {
            // The method is looked up on the public interface, so it can be invoked whatever the
            // wrapped context's class; the call still runs that context's own implementation.
            return DirContext.class.getMethod(METHOD_NAMES[index], METHOD_ARGS[index]);
        }
        catch (SecurityException e)
        {
            NamingException ne = new NamingException("Insufficient rights to access method");
            ne.initCause(e);
            throw ne;
        }
        catch (NoSuchMethodException e)
        {
            NamingException ne = new NamingException("Unable to find method");
            ne.initCause(e);
            throw ne;
        }
    }

    @Override
    public NamingEnumeration list(String name) throws NamingException
    {
        // Each override's argument array must list its parameters in the order METHOD_ARGS gives
        // for its index, or the reflective call fails.
        Method m = getMethod(0);
        // The enumeration pages through a new instance of the wrapped context, which it closes when
        // the last page has been read or when it is closed.
        return new PagedNamingEnumeration(getWrapped(), pageSize, m, new Object[]{name});
    }

    @Override
    public NamingEnumeration listBindings(String name) throws NamingException
    {
        Method m = getMethod(1);
        return new PagedNamingEnumeration(getWrapped(), pageSize, m, new Object[]{name});
    }

    @Override
    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
    throws NamingException
    {
        Method m = getMethod(2);
        return new PagedNamingEnumeration(getWrapped(), pageSize, m,
            new Object[]{name, matchingAttributes, attributesToReturn});
    }

    @Override
    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException
    {
        Method m = getMethod(3);
        return new PagedNamingEnumeration(getWrapped(), pageSize, m,
            new Object[]{name, matchingAttributes});
    }

    @Override
    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
    throws NamingException
    {
        Method m = getMethod(4);
        return new PagedNamingEnumeration(getWrapped(), pageSize, m,
            new Object[]{name, filterExpr, filterArgs, cons});
    }

    @Override
    public NamingEnumeration search(String name, String filterExpr, SearchControls cons) throws NamingException
    {
        Method m = getMethod(5);
        return new PagedNamingEnumeration(getWrapped(), pageSize, m,
            new Object[]{name, filterExpr, cons});
    }
}
