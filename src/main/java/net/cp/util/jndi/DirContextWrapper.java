package net.cp.util.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import net.cp.util.log.Log;

/** 
 * <P>This class is a Wrapper class tht can be extended so that
 * all create, delete, find, and search operations can be debugged
 * through the standard JNDI entry points
 * <P>
 *
 *
 */
public abstract class DirContextWrapper implements LdapContext
{
    /**
     * Timing messages go to this logger at debug level.
     */
    private static final Log LOG = Log.getInstance(DirContextWrapper.class);
    
    /**
     * this is the JNDI key that is put in the environment Hashtable
     * that gives you the name of the wrapped context factory
     */
    public static final String WRAPPED_INITIAL_CONTEXT_FACTORY = "wrapped.factory.initial"; 

    /**
     * this is the JNDI key that is put in the environment Hashtable
     * that turns on timing debug output when set to "true"
     */
    public static final String CONTEXT_DEBUG_LEVEL = "net.cp.util.jndi.debug"; 
    

    /**
     * this is the JNDI key that is put in the environment Hashtable that
     * indicates how deeply nested the object
     */
    static final String WRAPPED_NEST_LEVEL = "wrapped.nest.level"; 


    /**
     * Set once by a constructor and never reassigned; every operation ends up on this context.
     */
    private LdapContext wrapped = null;
    private boolean debug = false;


    /**
     * Private so subclasses must use a constructor that supplies or builds the wrapped context.
     */
    private DirContextWrapper()
    {
	; // nothing to do
    }

    
    
    /**
     * creates a wrapper around an existing context
     *
     * @param ctx the LDAP context to wrap
     *
     * @throws NamingException if an error is found
     */
    protected DirContextWrapper(LdapContext ctx)
	throws NamingException
    {
	wrapped = ctx;
	// The flag comes from the wrapped context's own environment, so it follows whatever that
	// context was created with.
	setDebugOption(ctx.getEnvironment());
    }


    /**
     * creates a wrapper and a wrapped context from the
     * given environment.
     *
     * @param env the JNDI environment used to create the wrapped context
     *
     * @throws NamingException if an error is found
     */
    protected DirContextWrapper(Hashtable env)
	throws NamingException
    {
	// No connection controls are passed. The flag is read from the given environment rather than
	// from the new context.
	wrapped = new InitialLdapContext(env, null);
	setDebugOption(env);
    }

    

    /**
     * reads the debug flag from the environment
     *
     * @param env environment variable map
     */
    private void setDebugOption(Hashtable env)
    {
	// A missing key gives null and so false; only the string true, in any case, enables timing. A
	// value that is not a String, such as a Boolean, throws ClassCastException here and fails
	// construction.
	debug = Boolean.valueOf((String)env.get(CONTEXT_DEBUG_LEVEL)).booleanValue();
    }
    


    /**
     * the wrapped context that object delegates to
     *
     * @return the wrapped object
     */
    protected final LdapContext getWrapped()
    {
	return wrapped;
    }
    

    
    /**
     * creates a wrapper around a context
     *
     * @param wrapped the context to wrap
     *
     * @return the wrapping context
     *
     * @throws NamingException if an error is found
     */
    protected abstract DirContext createWrapper(DirContext wrapped)
	throws NamingException;
 




    /**
     * Searches under the node with the given name, 
     * using the search filter to filter searches.
     *
     * @param name the DN of the object
     * @param filter the search filter
     * @param arguments parameters to the search
     * @param ctrl the search constraints
     *
     * @return a NE containing name-class pairs, need to be cast to SearchResult ...
     *
     * @throws NamingException if something goes wrong
     */
    public NamingEnumeration search(String name,
				    String filter,
				    Object[] arguments,
				    SearchControls ctrl)
        throws NamingException
    {
	long start = 0;
		
	// Timing runs only when both the environment flag and the logger's debug level are on, so the
	// clock is otherwise not read.
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	// The finally block logs after success and after a NamingException alike. It times only the
	// call that returns the enumeration; entries read from it later are not included.
	try
	{
	    // Results go out through NamingEnumerationWrapper, which is given this wrapper, rather
	    // than as the provider's own enumeration.
	    return new NamingEnumerationWrapper(getWrapped().search(name, filter, arguments, ctrl), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Searched " + name + " with filter " + filter + " in " + (System.currentTimeMillis() - start) + " ms");		
	}
    }

    

    /**
     * Searches through the given context, matching objects against the
     * supplied attributes, returning the given attributes.
     *
     * @param name the DN of the object
     * @param matchAttrs the attributes against which to match entries in the search
     * @param attrIds which attributes to return in the SearchResult
     *
     * @return a NamingEnumeration object containing matched entries
     *
     * @throws NamingException if error encountered
     */
    public NamingEnumeration search(String name,
				    Attributes matchAttrs,
				    String[] attrIds)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    // Same timing rule as the filter search; only the name is logged, not the matched
	    // attributes.
	    return new NamingEnumerationWrapper(getWrapped().search(name, matchAttrs, attrIds), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Searched " + name + " in " + (System.currentTimeMillis() - start) + " ms");		
	}
    }


    /**
     * Searches through the given context, matching objects against the
     * supplied attributes.
     *
     * @param name the DN of the object
     * @param matchAttrs the set of attributes to use in the search
     *
     * @return a NamingEnumeration object containing matched entries
     *
     * @throws NamingException if error encountered
     */
    public NamingEnumeration search(String name, Attributes matchAttrs)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    return new NamingEnumerationWrapper(getWrapped().search(name, matchAttrs), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Searched " + name + " in " + (System.currentTimeMillis() - start) + " ms");		
	}
    }

    
    /**
     * Searches for objects that match the given filter.
     *
     * @param name the DN of the object
     * @param filter a filter expression to use for the search
     * @param ctrl the search controls that control how the search is done
     *
     * @return a NamingEnumeration of matching objects
     *
     * @throws NamingException if error encountered
     */
    public NamingEnumeration search(String name,
				    String filter,
				    SearchControls ctrl)
	
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    return new NamingEnumerationWrapper(getWrapped().search(name, filter, ctrl), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Searched " + name + " in " + (System.currentTimeMillis() - start) + " ms");		
	}
    }


    /**
     * Gets all attributes for the object
     *
     * @param name the DN of the object
     *
     * @return an Attributes object containing all attributes for the object
     *
     * @throws NamingException if error encountered
     */
    public Attributes getAttributes(String name)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    // The Attributes come straight from the provider and are returned unwrapped.
	    return getWrapped().getAttributes(name);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Retrieved attributes for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }



    /**
     * Gets all given attributes for the object
     *
     * @param name the DN of the object
     * @param attrIds the IDs of the attributes to return
     *
     * @return an Attributes object containing the requested attributes for the object
     *
     * @throws NamingException if error encountered
     */
    public Attributes getAttributes(String name, String[] attrIds)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    return getWrapped().getAttributes(name, attrIds);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Retrieved attributes for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }



    /**
     * Modifies attributes for the object
     *
     * @param name the DN of the object
     * @param mods the modification items to act upon
     *
     * @throws NamingException if error encountered
     */
    public void modifyAttributes(String name,
				 ModificationItem[] mods)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().modifyAttributes(name, mods);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Modified attributes for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }


    /**
     * Modifies attributes for the object
     *
     * @param name the DN of the object
     * @param modOp the modification mode, one of <B>ADD_ATTRIBUTE</B>,
     *              <B>REPLACE_ATTRIBUTE</B>, or <B>REMOVE_ATTRIBUTE</B>
     * @param mods the modification items to act upon
     *
     * @throws NamingException if error encountered
     */
    public void modifyAttributes(String name,
				 int modOp,
				 Attributes mods)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().modifyAttributes(name, modOp, mods);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Modified attributes for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    

    /**
     * Binds an object to a name and attributes
     *
     * @param name the DN of the object
     * @param obj the object to bind
     * @param attrs the attributes to bind with object
     *
     * @throws NamingException if error encountered
     */
    public void bind(String name, Object obj, Attributes attrs)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().bind(name, obj, attrs);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Bound context to "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }


    /**
     * Rebinds an object to a name with attributes
     *
     * @param name the DN of the object
     * @param obj the object to rebind
     * @param attrs the attributes to rebind with object
     *
     * @throws NamingException if error encountered
     */
    public void rebind(String name, Object obj, Attributes attrs)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().rebind(name, obj, attrs);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Re-bound context to "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    

    /**
     * Creates a sub context
     *
     * @param name the DN of the context to create
     * @param attrs any attributes to bind with the context
     *
     * @return the newly created context
     *
     * @throws NamingException if error encountered
     */
    public DirContext createSubcontext(String name, Attributes attrs)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    // The new subcontext is wrapped so calls on it are timed too. The time spent in
	    // createWrapper is counted in the logged duration.
	    return createWrapper(getWrapped().createSubcontext(name, attrs));
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Created context "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }


    /**
     * Gets the schema for a given context
     *
     * @param name the DN of the context
     *
     * @return the contexts schema wrapped into a DirContext
     *
     * @throws NamingException if error encountered
     */
    public DirContext getSchema(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    // Schema contexts are wrapped as well, through the same subclass hook.
	    return createWrapper(getWrapped().getSchema(name));
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Retrieved schema for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }

    
    /**
     * Gets the schema class definition for a given context
     *
     * @param name the DN of the context
     *
     * @return the contexts schema class definition
     *
     * @throws NamingException if error encountered
     */
    public DirContext getSchemaClassDefinition(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    // The class definition context is wrapped like the schema itself.
	    return createWrapper(getWrapped().getSchemaClassDefinition(name));
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Retrieved schema class definition for "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    
    
    /**
     * Lists the contents of a given context -- might be more efficient
     * than listBindings
     *
     * @param name the DN of the context
     *
     * @return a NamingEnumeration of name-class pairs
     *
     * @throws NamingException if error encountered
     */
    public NamingEnumeration list(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    return new NamingEnumerationWrapper(getWrapped().list(name), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Listed contexts under "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    

    /**
     * Gets a context from a node
     *
     * @param name the DN of the node
     *
     * @return the context for the node
     *
     * @throws NamingException if error encountered
     */
    public Object lookup(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    Object obj = getWrapped().lookup(name);
	    // Only LdapContext results are wrapped. Any other object, including a DirContext that is
	    // not an LdapContext, is returned as the provider gave it.
	    if (obj instanceof LdapContext)
	    {
		obj = createWrapper((LdapContext) obj);
	    }

	    return obj;
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Lookup of context " + name + " in " + (System.currentTimeMillis() - start) + " ms");		
	}
    }



    /**
     * Renames an object
     *
     * @param oldName the old DN of the object
     * @param newName the new DN of the object
     *
     * @throws NamingException if error encountered
     */
    public void rename(String oldName, String newName)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    getWrapped().rename(oldName, newName);
	}
	finally
	{
	    // Both the old and the new name appear in the message.
	    if (debug && LOG.logDebug())
		LOG.debug("Renamed context "
			  + oldName
			  + "to "
			  + newName
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }



    /**
     * Binds an object to a name
     *
     * @param name the DN of the object
     * @param obj the object to bind
     *
     * @throws NamingException if error encountered
     */
    public void bind(String name, Object obj)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().bind(name, obj);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Bound context to "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }

    
    /**
     * Rebinds an object to a name
     *
     * @param name the DN of the object
     * @param obj the object to rebind
     *
     * @throws NamingException if error encountered
     */
    public void rebind(String name, Object obj)
	throws NamingException
    {
	long start = 0;
		
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();
	
	try
	{
	    getWrapped().rebind(name, obj);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Re-bound context to "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    

    /**
     * Creates a sub context -- use the more efficient DirContext version
     * instead of this if possible
     * <P>
     * @param name the DN of the context to create
     *
     * @return the new context
     *
     * @throws NamingException if error encountered
     */
    public Context createSubcontext(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    Context ctx = getWrapped().createSubcontext(name);
	    // Same rule as lookup: a Context that is not an LdapContext comes back unwrapped.
	    if (ctx instanceof LdapContext)
	    {
		ctx = createWrapper((LdapContext) ctx);
	    }

	    return ctx;
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Created context under "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }

    
    /**
     * Unbinds a context from its old name
     * <P>
     * @param name the old DN of the context to unbind
     *
     * @throws NamingException if error encountered
     */
    public void unbind(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    getWrapped().unbind(name);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Un-bound context "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }
    
    

    /**
     * List all bindings under a context
     *
     * @param name the DN of the parent context
     *
     * @return a NamingEnumeration of the bindings
     *
     * @throws NamingException if error encountered
     */
    public NamingEnumeration listBindings(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    return new NamingEnumerationWrapper(getWrapped().listBindings(name), this);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Listed bindings under "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }


    
    /**
     * Destroys a subcontext
     *
     * @param name the DN of the context to destroy
     *
     * @throws NamingException if error encountered
     */
    public void destroySubcontext(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    getWrapped().destroySubcontext(name);
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Destroyed context "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }

    
    
    /**
     * Looks up a symbolic link
     *
     * @param name the DN of the link
     *
     * @return the object that the link refers to
     *
     * @throws NamingException if error encountered
     */
    public Object lookupLink(String name)
	throws NamingException
    {
	long start = 0;
	
	
	if (debug && LOG.logDebug())
	    start = System.currentTimeMillis();

	try
	{
	    Object obj = getWrapped().lookupLink(name);
	    // A linked context follows the same wrapping rule as lookup.
	    if (obj instanceof LdapContext)
	    {
		obj = createWrapper((LdapContext) obj);
	    }

	    return obj;
	}
	finally
	{
	    if (debug && LOG.logDebug())
		LOG.debug("Looked up link "
			  + name
			  + " in "
			  + (System.currentTimeMillis() - start)
			  + " ms");		
	}
    }


    /**
     * Gets name parser, which parses name specifications
     *
     * @param name the DN of a context
     *
     * @return a name parser for the context
     *
     * @throws NamingException if error encountered
     */
    public NameParser getNameParser(String name)
	throws NamingException
    {
	// Name parsing, name composition and environment changes are delegated directly and are never
	// timed.
	return getWrapped().getNameParser(name);
    }


    /**
     * Combines a relative name with a parent name
     *
     * @param name the DN of a context
     * @param prefix the prefix, or parent name
     *
     * @return the string combination of the name and its prefix
     *
     * @throws NamingException if error encountered
     */
    public String composeName(String name, String prefix)
	throws NamingException
    {
	return getWrapped().composeName(name, prefix);
    }
    
    
    /** Adds new environment property to environment
     */
    public Object addToEnvironment(String propName, Object propVal)
	throws NamingException
    {
	// A change to the debug key reaches the wrapped context's environment but not this wrapper's
	// flag, which was fixed at construction.
	return getWrapped().addToEnvironment(propName, propVal);
    }
    

    /** 
     * Removes existing environment property from environment
     */
    public Object removeFromEnvironment(String propName)
	throws NamingException
    {
	return getWrapped().removeFromEnvironment(propName);
    }
    
    
    /*
     * Implementation of the DirContext methods
     */
    


    public NamingEnumeration search(Name name,
				    Attributes matchingAttributes)
	throws NamingException
    {
	// Every Name overload converts with toString and calls the String overload. Timing and
	// wrapping are therefore written once and apply to both forms.
	return search(name.toString(), matchingAttributes);
    }



    
    public NamingEnumeration search(Name name,
				    String filterExpr,
				    Object[] filterArgs,
				    SearchControls cons)
	throws NamingException
    {
	return search(name.toString(), filterExpr, filterArgs, cons);
    }

    
    public NamingEnumeration search(Name name,
				    String filter,
				    SearchControls cons)
	throws NamingException
    {
	return search(name.toString(), filter, cons);
    }

    
    public NamingEnumeration search(Name name,
				    Attributes matchingAttributes,
				    String[] attributesToReturn)
	throws NamingException
    {
	return search(name.toString(), matchingAttributes, attributesToReturn);
    }

    

    public Attributes getAttributes(Name name,
				    String[] ids)
	throws NamingException
    {
	return getAttributes(name.toString(), ids);
    }



    public Attributes getAttributes(Name name)
	throws NamingException
    {
	return getAttributes(name.toString());
    }


    public void modifyAttributes(Name name, int mod_op, Attributes attrs)
	throws NamingException
    {
	modifyAttributes(name.toString(), mod_op, attrs);
    }


    public void modifyAttributes(Name name, ModificationItem[] mods)
	throws NamingException
    {
	modifyAttributes(name.toString(), mods);
    }


    public void bind(Name name, Object obj, Attributes attrs)
	throws NamingException
    {
	bind(name.toString(), obj, attrs);
    }


    public void rebind(Name name, Object obj, Attributes attrs)
	throws NamingException
    {

	rebind(name.toString(), obj, attrs);
    }


    public DirContext createSubcontext(Name name, Attributes attrs)
	throws NamingException
    {
	return createSubcontext(name.toString(), attrs);
    }
    

    public DirContext getSchema(Name name)
	throws NamingException
    {
	return getSchema(name.toString());
    }
    

    public DirContext getSchemaClassDefinition(Name name)
	throws NamingException
    {
	return getSchemaClassDefinition(name.toString());
    }
    

    public NamingEnumeration list(Name name)
	throws NamingException
    {
	return list(name.toString());
    }
    

    public Object lookup(Name name)
	throws NamingException
    {
	return lookup(name.toString());
    }


    /*
     * Implementation of the Context methods
     */


    
    public void close()
	throws NamingException
    {
	// Closing delegates to the wrapped context; the wrapper holds nothing else to release.
	getWrapped().close();
    }

    

    public void rename(Name oldName, Name newName)
	throws NamingException
    {
	rename(oldName.toString(), newName.toString());
    }

    
    public void bind(Name name, Object obj)
	throws NamingException
    {
	bind(name.toString(), obj);
    }

    
    public void rebind(Name name, Object obj)
	throws NamingException
    {
	rebind(name.toString(), obj);
    }
    

    public Context createSubcontext(Name name)
	throws NamingException
    {
	return createSubcontext(name.toString());
    }
    

    public void unbind(Name name)
	throws NamingException
    {
	unbind(name.toString());
    }
    

    public NamingEnumeration listBindings(Name name)
	throws NamingException
    {
	return listBindings(name.toString());
    }
    

    public void destroySubcontext(Name name)
	throws NamingException
    {
	destroySubcontext(name.toString());
    }
    

    public Object lookupLink(Name name)
	throws NamingException
    {
	return lookupLink(name.toString());
    }
    

    public NameParser getNameParser(Name name)
	throws NamingException
    {
	// Converted to its string form like the other Name overloads, so the String version does the
	// delegation.
	return getNameParser(name.toString());
    }


    

    public Name composeName(Name name, Name prefix)
	throws NamingException
    {
	// This one passes Name straight to the wrapped context, because the String form returns a
	// String rather than a Name.
	return getWrapped().composeName(name, prefix);
    }
    

    /**
     * Returns the wrapped context's environment, which shows the debug key whenever it was set
     * there.
     */
    public Hashtable getEnvironment()
	throws NamingException
    {
	return getWrapped().getEnvironment();
    }


    public String getNameInNamespace()
	throws NamingException
    {
	return getWrapped().getNameInNamespace();
    }

    
    /**
     * The LDAP extension and control calls delegate directly and are not timed.
     */
    public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException
    {
	LdapContext ctx = getWrapped();
	return ctx.extendedOperation(request);
    }
    

    public Control[] getConnectControls() throws NamingException
    {
	LdapContext ctx = getWrapped();
	return ctx.getConnectControls();
    }

    
    public Control[] getRequestControls() throws NamingException
    {
	LdapContext ctx = getWrapped();
	return ctx.getRequestControls();
    }

    
    public Control[] getResponseControls() throws NamingException
    {
	LdapContext ctx = getWrapped();
	return ctx.getResponseControls();
    }

    
    public LdapContext newInstance(Control[] requestControls) throws NamingException
    {
	// The cast needs createWrapper to return an LdapContext when given one; otherwise this throws
	// ClassCastException.
	return (LdapContext) createWrapper( getWrapped().newInstance(requestControls) );
    }

    
    public void reconnect(Control[] connectControls) throws NamingException
    {
	// Reconnects the wrapped context in place; this wrapper keeps pointing at the same object.
	getWrapped().reconnect(connectControls);
    }

    
    /**
     * Controls are set on the wrapped context, so they apply to later calls routed through this
     * wrapper.
     */
    public void setRequestControls(Control[] controls) throws NamingException
    {
	LdapContext ctx = getWrapped();
	ctx.setRequestControls(controls);
    }
}
