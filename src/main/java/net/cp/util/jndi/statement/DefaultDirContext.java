/*
 * Gives a Context and LdapContext base in which nearly every operation only writes a debug line
 * and then returns null or does nothing; subclasses override the ones they support. The only state
 * kept here is env, which addToEnvironment(Hashtable) fills and getEnvironment hands back, plus
 * one name parser shared by all instances and returned for any name. Implementing Constants puts
 * the operation type names in scope for subclasses.
 */
package net.cp.util.jndi.statement;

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
import javax.naming.ldap.LdapContext;

import net.cp.util.log.Log;

public abstract class DefaultDirContext implements
        Context, LdapContext, Constants {

    private static final Log log =
            Log.getInstance(DefaultDirContext.class);

    /**
     * Live environment table; getEnvironment returns this same object, so changes made by callers
     * show up here.
     */
    protected Hashtable env = null;

    /**
     * Static, so every instance and every subclass share one parser.
     */
    private static NameParser nameParser = new DefaultNameParser();

    protected DefaultDirContext() {
        env = new Hashtable();
    }

    /**
     * The LDAP extension methods from here to setRequestControls return null or do nothing, so no
     * extended operations or controls are supported unless a subclass overrides them.
     */
    public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
        log.debug("1extendedOperation");
        return null;
    }

    public Control[] getConnectControls() throws NamingException {
        log.debug("2getConnectControls");
        return null;
    }

    public Control[] getRequestControls() throws NamingException {
        log.debug("3getRequestControls");
        return null;
    }

    public Control[] getResponseControls() throws NamingException {
        log.debug("4getRequestControls");
        return null;
    }

    /**
     * Returns null rather than a new context, so a caller that derives a context through this gets
     * nothing to use.
     */
    public LdapContext newInstance(Control[] controls) throws NamingException {
        log.debug("5newInstance");
        return null;
    }

    /**
     * Reconnecting and setting controls have no effect; no connection is kept by this base.
     */
    public void reconnect(Control[] controls) throws NamingException {
        log.debug("6reconnect");
    }

    public void setRequestControls(Control[] controls) throws NamingException {
        log.debug("7setRequestControls");
    }

    /**
     * Binding forms accept and discard the object and attributes; nothing is stored, so a later
     * lookup still returns null.
     */
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        log.debug("8bind");
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        log.debug("9bind");
    }


    /**
     * Subcontexts are not created; callers must check for the null result.
     */
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        log.debug("1createSubcontext");
        return null;
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        log.debug("2createSubcontext");
        return null;
    }

    /**
     * Attribute reads return null rather than an empty Attributes, so a caller of this base must
     * treat null as no data, while overriding subclasses decide what a read yields.
     */
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        log.debug("3getAttributes");
        return null;
    }

    public Attributes getAttributes(Name name) throws NamingException {
        log.debug("4getAttributes");
        return null;
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        log.debug("5getAttributes");
        return null;
    }

    public Attributes getAttributes(String name) throws NamingException {
        log.debug("6getAttributes");
        return null;
    }

    /**
     * No schema is exposed; both schema lookups return null.
     */
    public DirContext getSchema(Name name) throws NamingException {
        log.debug("7getSchema");
        return null;
    }

    public DirContext getSchema(String name) throws NamingException {
        log.debug("8getSchema");
        return null;
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        log.debug("9getSchemaClassDefinition");
        return null;
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        log.debug("1getSchemaClassDefinition");
        return null;
    }

    /**
     * Modifications are silently dropped and raise no NamingException, so a caller sees success
     * even though nothing changed.
     */
    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
        log.debug("2modifyAttributes");
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        log.debug("3modifyAttributes");
    }

    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
        log.debug("4modifyAttributes");
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        log.debug("5modifyAttributes");
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        log.debug("6rebind");
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        log.debug("7rebind");
    }

    /**
     * Each search form returns null, not an empty NamingEnumeration, so iterating the result
     * without a null check fails.
     */
    public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        log.debug("8search");
        return null;
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
        log.debug("9search");
        return null;
    }

    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls searchControls) throws NamingException {
        log.debug("1search");
        return null;
    }

    public NamingEnumeration search(Name name, String filter, SearchControls searchControls) throws NamingException {
        log.debug("2search");
        return null;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        log.debug("3search");
        return null;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
        log.debug("4earch");
        return null;
    }

    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls searchControls) throws NamingException {
        log.debug("5search");
        return null;
    }

    public NamingEnumeration search(String name, String filter, SearchControls searchControls) throws NamingException {
        log.debug("6search");
        return null;
    }

    /**
     * Not part of the Context interface; merges every entry of the given table into env, replacing
     * values under equal keys. A null argument makes putAll throw NullPointerException.
     */
    public void addToEnvironment(Hashtable environment) {
        log.debug("7addToEnvironment");
        env.putAll(environment);
    }

    /**
     * Unlike the Hashtable overload, this single-property form stores nothing and returns null, so
     * properties reach env only through addToEnvironment(Hashtable).
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        log.debug("8addToEnvironment");
        return null;
    }

    public void bind(Name name, Object obj) throws NamingException {
        log.debug("9bind");
    }

    public void bind(String name, Object obj) throws NamingException {
        log.debug("1bind");
    }

    /**
     * Closing releases nothing and leaves env intact, so the context can still be used afterwards.
     */
    public void close() throws NamingException {
        log.debug("2close");
    }

    /**
     * Name composition is unsupported and yields null for both forms.
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        log.debug("3composeName");
        return null;
    }

    public String composeName(String name, String prefix) throws NamingException {
        log.debug("4composeName");
        return null;
    }

    public Context createSubcontext(Name name) throws NamingException {
        log.debug("5createSubcontext");
        return null;
    }

    public Context createSubcontext(String name) throws NamingException {
        log.debug("6createSubcontext");
        return null;
    }

    public void destroySubcontext(Name name) throws NamingException {
        log.debug("7destroySubcontext");
    }

    public void destroySubcontext(String name) throws NamingException {
        log.debug("89destroySubcontext");
    }

    /**
     * env is created in the constructor, so this returns an empty table until something is added.
     */
    public Hashtable getEnvironment() throws NamingException {
        if (log.logDebug()) {
            log.debug("9getEnvironment: " + env);
        }
        return env;
    }

    /**
     * No position in a namespace is tracked, so this returns null.
     */
    public String getNameInNamespace() throws NamingException {
        log.debug("1getNameInNamespace");
        return null;
    }

    /**
     * The name argument is ignored; both overloads return the shared parser.
     */
    public NameParser getNameParser(Name name) throws NamingException {
        log.debug("2getNameParser");
        return nameParser;
    }

    public NameParser getNameParser(String name) throws NamingException {
        log.debug("3getNameParser");
        return nameParser;
    }

    /**
     * Listing returns null, not an empty enumeration.
     */
    public NamingEnumeration list(Name name) throws NamingException {
        log.debug("4list");
        return null;
    }

    public NamingEnumeration list(String name) throws NamingException {
        log.debug("5list");
        return null;
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        log.debug("6listBindings");
        return null;
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        log.debug("7listBindings");
        return null;
    }

    public Object lookup(Name name) throws NamingException {
        log.debug("8lookup");
        return null;
    }

    /**
     * Logs the requested name before returning null, so lookups reaching this base are traceable
     * in the debug log.
     */
    public Object lookup(String name) throws NamingException {
        if (log.logDebug()) {
            log.debug("9lookup: " + name);
        }
        return null;
    }

    public Object lookupLink(Name name) throws NamingException {
        log.debug("1lookupLink");
        return null;
    }

    public Object lookupLink(String name) throws NamingException {
        log.debug("2lookupLink");
        return null;
    }

    public void rebind(Name name, Object obj) throws NamingException {
        log.debug("3rebind");
    }

    public void rebind(String name, Object obj) throws NamingException {
        log.debug("4rebind");
    }

    /**
     * Removal neither removes anything from env nor returns a previous value.
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        log.debug("5removeFromEnvironment");
        return null;
    }

    /**
     * Rename and unbind do nothing and signal no error.
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        log.debug("6rename");
    }

    public void rename(String oldName, String newName) throws NamingException {
        log.debug("7rename");
    }

    public void unbind(Name name) throws NamingException {
        log.debug("8unbind");
    }

    public void unbind(String name) throws NamingException {
        log.debug("9unbind");
    }

}
