/*
 * Presents several directory contexts as one DirContext and routes each naming or directory
 * operation to a single component chosen at random among those that are active and either readable
 * or writable, as the operation requires. Every routed operation runs the same loop: obtain a
 * component through getComponentDirContext, call it, and on a NamingException pass the error to
 * evaluateExceptionAndGetNextAvailableContext. That helper either supplies another component to
 * retry on or rethrows. Each selection first reactivates components whose reactivation time has
 * passed, then probes a random candidate by closing and re-initializing it, dropping candidates
 * that fail. Writes always require a writable component, lookups, listings and searches follow
 * flags read once from the global environment, and environment changes and close are applied to
 * every component.
 */
package net.cp.util.jndi.aggregate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import net.cp.util.log.Log;

/**
 *
 * AggregateDirContext implements a JNDI DirContext that manages a collection
 * of DirContexts hiding them behind a single context. The AggregateDirContext
 * implements a failover scheme by which a random active component context is
 * chosen. In the case of a
 * <code>javax.naming.CommunicationException</code> the failing context is deactivated and
 * a new ComponentDirContext is tried.
 **/

class AggregateDirContext implements DirContext
{
    /**
     * Shared logger; every debug and warning call below is guarded by logDebug() or logWarning(),
     * so message strings are only built when that level is enabled.
     */
    private static final Log log = Log.getInstance(AggregateDirContext.class);

    /**
     * Keys read from the global environment map given to the constructor; each one decides whether
     * its family of read operations must go to a writable component instead of any readable one.
     */
    private static final String ENV_ATTR_LOOKUP_NEEDS_WRITABLE = "net.cp.util.jndi.aggregate.lookup-needs-writable";
    private static final String ENV_ATTR_SEARCH_NEEDS_WRITABLE = "net.cp.util.jndi.aggregate.search-needs-writable";
    private static final String ENV_ATTR_LIST_NEEDS_WRITABLE   = "net.cp.util.jndi.aggregate.list-needs-writable";

    /**
     * Used when the matching key is absent, so by default lookups, searches and listings may run
     * on any readable active component.
     */
    private static final boolean DEFAULT_LOOKUP_NEEDS_WRITABLE = false;
    private static final boolean DEFAULT_SEARCH_NEEDS_WRITABLE = false;
    private static final boolean DEFAULT_LIST_NEEDS_WRITABLE   = false;

    /** The environment properties for the whole aggregate. **/
    private Map globalEnv;

    /** The ComponentDirContexts that we manage. **/
    private ComponentDirContext[] contexts;

    /**
     * Seeded with the current time; selectContext draws candidate indexes from it, spreading
     * operations across the components that qualify.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Per-instance copies of the defaults, overwritten at most once in the constructor and only
     * read afterwards.
     */
    private boolean lookupNeedsWritable = DEFAULT_LOOKUP_NEEDS_WRITABLE;
    private boolean searchNeedsWritable = DEFAULT_SEARCH_NEEDS_WRITABLE;
    private boolean listNeedsWritable   = DEFAULT_LIST_NEEDS_WRITABLE;


    /**
     * Builds one ComponentDirContext per element of compEnvs, giving each its own map plus the
     * shared globalEnv; every element must be a Map or the cast raises ClassCastException.
     * Components are stored in iteration order, and that order also fixes the index suffix that
     * getEnvironment appends to component keys.
     */
    AggregateDirContext(Map globalEnv, Collection compEnvs)
            throws NamingException
    {
        // An aggregate with no components could never select one, so it is rejected here with a
        // ConfigurationException instead of failing on first use.
        if (compEnvs.size() == 0)
        {
            throw new ConfigurationException("No contexts were supplied.");
        }

        this.globalEnv = globalEnv;

        // Only a case-insensitive "true" turns a flag on: "TRUE" gives true, "yes" or "1" give
        // false, and a missing key keeps the default. Values are cast to String, so a non-String
        // value under one of these keys raises ClassCastException.
        String lookupNeedsWritableStr = (String) this.globalEnv.get(ENV_ATTR_LOOKUP_NEEDS_WRITABLE);
        if (lookupNeedsWritableStr != null) lookupNeedsWritable = lookupNeedsWritableStr.equalsIgnoreCase("true");

        String searchNeedsWritableStr = (String) this.globalEnv.get(ENV_ATTR_SEARCH_NEEDS_WRITABLE);
        if (searchNeedsWritableStr != null) searchNeedsWritable = searchNeedsWritableStr.equalsIgnoreCase("true");

        String listNeedsWritableStr = (String) this.globalEnv.get(ENV_ATTR_LIST_NEEDS_WRITABLE);
        if (listNeedsWritableStr != null) listNeedsWritable = listNeedsWritableStr.equalsIgnoreCase("true");

        // The array length equals compEnvs.size() and i advances once per iterator step, so each
        // slot is filled exactly once.
        contexts = new ComponentDirContext[compEnvs.size()];
        int i = 0;

        for (Iterator iter = compEnvs.iterator(); iter.hasNext();)
        {
            contexts[i++] = new ComponentDirContext((Map) iter.next(), globalEnv);
        }
    }

    /**
     * Checks for each component context in this AggregateDirContext whether it is
     * due for reactivation (marked as active again), and reinstates those contexts that
     * are.
     *
     * @throws NamingException
     */
    private void reinstateContextsIfNecessary() throws NamingException {
        // One timestamp is taken so every component is compared against the same instant.
        long now = System.currentTimeMillis();

        for (int i=0; i<contexts.length; i++)
        {
            long activateTime = contexts[i].activateTime();
            // An activateTime of 0 is skipped; otherwise a component is reactivated once its time
            // is strictly earlier than now, e.g. activateTime 1000 with now 1001 reactivates,
            // while now 1000 waits for a later call. Reactivation only happens here, so a
            // component becomes eligible again on the first selection after its time passes.
            if (activateTime != 0 && activateTime < now) {
                if (log.logWarning()) log.warning("Activating component context: " + contexts[i].getProviderUrl());
                contexts[i].activate();
            }
        }
    }

    /**
     * Asks for any readable active component; name parsing, name composition, getNameInNamespace
     * and getAttributes use it because no configurable flag applies to them.
     */
    private ComponentDirContext getComponentDirContext() throws NamingException {
        return getComponentDirContext(false);
    }

    /**
     * Returns a component that has just passed its probe: it reinstates components whose
     * reactivation time has passed, keeps the active ones that are writable when needWritable is
     * true or readable when it is false, and lets selectContext probe them at random. An active
     * component lacking the required capability is never a candidate, so a request for a writable
     * component with only read-only components active ends in NoDirectoriesAvailableException.
     */
    private ComponentDirContext getComponentDirContext(boolean needWritable) throws NamingException
    {
        // Filled only when debug logging is on; the "is active" debug message reuses it, so its
        // value is meaningful only under debug.
        String providerURL = null;
        // Must run before filtering; otherwise a component whose reactivation time has passed
        // would still report inactive and be left out of this selection.
        reinstateContextsIfNecessary();

        // A fresh list on every call, sized to the component count; selectContext removes failing
        // entries from it, so it must not be shared between calls.
        List<ComponentDirContext> candidateContexts = new ArrayList<ComponentDirContext>(contexts.length);

        for (int i=0; i<contexts.length; i++)
        {
            if (log.logDebug())
            {
                providerURL = contexts[i].getProviderUrl();
                log.debug("Considering candidate context "  + providerURL);
            }

            // Inactive components are skipped whatever their capabilities; readability is only
            // checked when writability is not required, so a writable component that is not
            // readable can serve writes but never reads.
            if (contexts[i].isActive())
            {
                if (log.logDebug()) log.debug(providerURL + " is active.");
                if (needWritable) {
                    if (contexts[i].isWritable()){
                        if (log.logDebug()) log.debug("Adding writable context " + providerURL);
                        candidateContexts.add(contexts[i]);
                    }
                } else {
                    if (contexts[i].isReadable()){
                        if (log.logDebug()) log.debug("Adding readable context " + providerURL);
                        candidateContexts.add(contexts[i]);
                    }
                }
            }
        }

        if (log.logDebug()) log.debug("numCandidates = " + candidateContexts.size());

        // selectContext either returns a component or throws, so callers never receive null from
        // this method.
        return selectContext(candidateContexts);
    }

    /**
     * Probes candidates in random order until one initializes: each pick is closed and initialized
     * again, and on a NamingException it is deactivated and removed from the list. Example with
     * three candidates: nextInt(3) gives 2, that component fails and is removed, then nextInt(2)
     * chooses between the remaining two; if both fail too, the list empties and
     * NoDirectoriesAvailableException is thrown. The list passed in is modified.
     */
    private ComponentDirContext selectContext(List<ComponentDirContext> candidateContexts) throws NoDirectoriesAvailableException
    {
        int numCandidates = candidateContexts.size();
        ComponentDirContext ctx = null;

        // numCandidates is refreshed after each removal; a list that is empty on entry goes
        // straight to the exception.
        while (numCandidates > 0)
        {
            // Pick a random candidate to test; failing ones are removed from the list
            int selectedIndex = random.nextInt(candidateContexts.size());

            try
            {
                ctx = candidateContexts.get(selectedIndex);
                ctx.close(); // This is so it'll always ping the target context
                // Because this close-then-initialize pair runs on every selection, each routed
                // operation re-initializes its chosen component before the real call.
                ctx.initialize();

                if (log.logDebug()) log.debug("Selecting ComponentDirContext " + ctx.getProviderUrl());
                return ctx;
            }
            catch (NamingException e)
            {
                // ctx is assigned before the calls that can fail, so it names the failing
                // component here; deactivating it and dropping it from the list means it is not
                // retried within this selection.
                if (log.logWarning()) log.warning("Deactivating component context: " + ctx.getProviderUrl(), e);
                ctx.deactivate();
                candidateContexts.remove(selectedIndex);
                numCandidates = candidateContexts.size();
            }
        }

        if (log.logDebug()) log.debug("No ComponentDirContext available for use. Throwing Exception.");
        // Reached when there were no candidates or every one failed its probe; it propagates out
        // of whichever public operation asked for a component.
        throw new NoDirectoriesAvailableException("All of the directories are down.");
    }

    /**
     * Read operations use this form, so a CommunicationException leads to a fresh readable
     * component even when the first pick had required a writable one.
     */
    private ComponentDirContext evaluateExceptionAndGetNextAvailableContext(NamingException nex,
                                                                            ComponentDirContext context)
            throws NamingException
    {
        return evaluateExceptionAndGetNextAvailableContext(nex, context, false);
    }

    /**
     * The only retry policy of the class, returning the next component for the caller's loop. A
     * CommunicationException deactivates the failing component and selects a replacement with the
     * same capability requirement. A NameNotFoundException from a component that is not writable
     * moves the operation to a writable component; from a writable one it is rethrown. Any other
     * NamingException is rethrown unchanged, and a failed reselection surfaces as
     * NoDirectoriesAvailableException instead of the original error.
     */
    private ComponentDirContext evaluateExceptionAndGetNextAvailableContext(NamingException nex,
                                                                            ComponentDirContext context,
                                                                            boolean needsWritable) throws NamingException
    {
        if (log.logDebug()) log.debug("evaluateExceptionAndGetNextAvailableContext ... ", nex);

        // Only CommunicationException and its subclasses cause failover; no other exception
        // deactivates a component here.
        if (nex instanceof CommunicationException)
        {
            if (log.logWarning()) log.warning("Deactivating component context: " + context.getProviderUrl(), nex);
            context.deactivate();
            return getComponentDirContext(needsWritable);
        }
        else if (nex instanceof NameNotFoundException)
        {
            // Every component used by a write was chosen because isWritable() returned true, so
            // for writes a NameNotFoundException always reaches the caller here.
            if (context.isWritable())
            {
                throw nex;
            }
            // Asks for a writable component whatever needsWritable was; if that component also
            // reports the name missing, the branch above rethrows, so the escalation ends there
            // unless a communication failure sends the call back to a readable component.
            return getComponentDirContext(true);
        }
        else
        {
            // Errors such as permission or invalid-name failures are not retried on another
            // component.
            throw nex;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////////////// DirContext-Methode ///////////////////////
    ////////////////////////////////////////////////////////////////////////

    public Object lookup(Name name) throws NamingException
    {
        Object retValue = null;
        // The first pick honours lookupNeedsWritable, but the retry after a CommunicationException
        // goes through the two-argument helper and reselects among readable components.
        ComponentDirContext ctx = getComponentDirContext(lookupNeedsWritable);

        // The loop ends once a non-null result arrives; each failure either supplies a new
        // component for another attempt or propagates as an exception.
        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.lookup(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Object lookup(String name) throws NamingException
    {
        Object retValue = null;
        // Same selection and retry path as the Name overload.
        ComponentDirContext ctx = getComponentDirContext(lookupNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.lookup(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Listings pick by listNeedsWritable; the enumeration comes from the one component that
        // answered, so entries held only by other components are not part of it.
        ComponentDirContext ctx = getComponentDirContext(listNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.list(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Same selection and retry path as list(Name).
        ComponentDirContext ctx = getComponentDirContext(listNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.list(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        NamingEnumeration retValue = null;
        // listBindings shares listNeedsWritable with list, so one setting governs both kinds of
        // listing.
        ComponentDirContext ctx = getComponentDirContext(listNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.listBindings(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Same selection and retry path as listBindings(Name).
        ComponentDirContext ctx = getComponentDirContext(listNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.listBindings(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Object lookupLink(Name name) throws NamingException
    {
        Object retValue = null;
        // lookupLink follows lookupNeedsWritable, the same flag as lookup.
        ComponentDirContext ctx = getComponentDirContext(lookupNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.lookupLink(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Object lookupLink(String name) throws NamingException
    {
        Object retValue = null;
        // Same selection and retry path as lookupLink(Name).
        ComponentDirContext ctx = getComponentDirContext(lookupNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.lookupLink(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        NameParser retValue = null;
        // The parser is taken from whichever readable component is picked, with the usual failure
        // handling if that component errors.
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getNameParser(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        NameParser retValue = null;
        // Same readable-only selection as getNameParser(Name).
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getNameParser(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        Name retValue = null;
        // Name composition is routed to a component as well, so it throws
        // NoDirectoriesAvailableException when no readable component initializes, even though no
        // entry is read.
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.composeName(name, prefix);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        String retValue = null;
        // Same readable-only selection as composeName(Name, Name).
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.composeName(name, prefix);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        Object obj = null;

        // Applied to every component, active or not, in array order; the value returned is the
        // last component's, e.g. with three components it comes from contexts[2]. A
        // NamingException from one component ends the loop, leaving earlier components changed and
        // later ones untouched.
        for (int i=0; i<contexts.length; i++)
        {
            obj = contexts[i].addToEnvironment(propName, propVal);
        }

        return obj;
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        Object obj = null;

        // Same fan-out as addToEnvironment: the property is removed from every component, the last
        // component's result is returned, and a failure part-way leaves earlier removals in place.
        for (int i=0; i<contexts.length; i++)
        {
            obj = contexts[i].removeFromEnvironment(propName);
        }

        return obj;
    }

    public Hashtable getEnvironment() throws NamingException
    {
        // Starts from a copy of the global settings, then adds each component's own settings with
        // its array index appended to the key, so a key k from contexts[1] appears as "k.1" and
        // settings of different components do not overwrite each other.
        Hashtable env = new Hashtable(globalEnv);

        for (int i=0; i<contexts.length; i++)
        {
            Map compEnv = contexts[i].getComponentEnvironment();

            for (Iterator keyIter = compEnv.keySet().iterator(); keyIter.hasNext();)
            {
                String key = (String) keyIter.next();
                env.put(key + "." + i, compEnv.get(key));
            }
        }

        return env;
    }

    public void close() throws NamingException
    {
        if (log.logDebug()) log.debug("Closing all contexts.");

        // Each component is closed even if an earlier one fails, so close() never throws a
        // NamingException coming from a component.
        for (int i=0; i<contexts.length; i++)
        {
            try
            {
                contexts[i].close();
            }
            catch (NamingException ex)
            {
                // ignored so that the remaining contexts still get closed
            }
        }
    }

    public String getNameInNamespace() throws NamingException
    {
        String retValue = null;
        // The name is read from a single readable component chosen at random.
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getNameInNamespace();
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Attributes getAttributes(Name name) throws NamingException
    {
        Attributes retValue = null;
        // getAttributes ignores every flag and starts on a readable component; a
        // NameNotFoundException there can still move the call to a writable component.
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getAttributes(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Attributes getAttributes(String name) throws NamingException
    {
        Attributes retValue = null;
        // Same readable-first selection and retry as getAttributes(Name).
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getAttributes(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException
    {
        Attributes retValue = null;
        // Restricting the returned attributes by attrIds does not change how the component is
        // selected or retried.
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getAttributes(name, attrIds);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException
    {
        Attributes retValue = null;
        // Same path as getAttributes(Name, String[]).
        ComponentDirContext ctx = getComponentDirContext();

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.getAttributes(name, attrIds);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////////////// Unimplemented ///////////////////////
    ////////////////////////////////////////////////////////////////////////

    public DirContext getSchema(Name name) throws NamingException
    {
        // Schema queries are never routed to a component and always throw
        // OperationNotSupportedException.
        throw new OperationNotSupportedException();
    }

    public DirContext getSchema(String name) throws NamingException
    {
        // Same as getSchema(Name).
        throw new OperationNotSupportedException();
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException
    {
        // Same unsupported behaviour as the schema methods.
        throw new OperationNotSupportedException();
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException
    {
        // Same unsupported behaviour as the schema methods.
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Searches pick by searchNeedsWritable, and the results come from a single component, not
        // merged across components.
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);


        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, matchingAttributes, attributesToReturn);
            }
            catch (NamingException nex)
            {
                // As with lookup, a CommunicationException reselects among readable components
                // even when searchNeedsWritable is true.
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Same selection and retry path as the Name form of this search.
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, matchingAttributes, attributesToReturn);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Same path as the other searches; only the arguments passed to the component differ.
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, matchingAttributes);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException
    {
        NamingEnumeration retValue = null;
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, matchingAttributes);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException
    {
        NamingEnumeration retValue = null;
        // Filter-based searches follow the same flag and retry rules as the attribute-based ones.
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, filter, cons);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException
    {
        NamingEnumeration retValue = null;
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, filter, cons);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        NamingEnumeration retValue = null;
        // The filter arguments are passed to the component unchanged; selection and retry are the
        // same as for the other searches.
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, filterExpr, filterArgs, cons);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        NamingEnumeration retValue = null;
        ComponentDirContext ctx = getComponentDirContext(searchNeedsWritable);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.search(name, filterExpr, filterArgs, cons);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx);
            }
        }

        return retValue;
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        // Writes always ask for a writable component, and failover passes needsWritable true so a
        // replacement after a CommunicationException is writable too.
        ComponentDirContext ctx = getComponentDirContext(true);

        // There is no result to test, so the loop leaves by break once the call returns; any
        // failure either replaces ctx or throws out of the method.
        while (ctx != null)
        {
            try
            {
                ctx.destroySubcontext(name);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void destroySubcontext(String name) throws NamingException
    {
        // Same writable-only selection and retry as destroySubcontext(Name).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.destroySubcontext(name);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        Context retValue = null;
        // The created context is returned as the chosen component supplied it, without being
        // wrapped by the aggregate.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.createSubcontext(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }

        return retValue;
    }

    public Context createSubcontext(String name) throws NamingException
    {
        Context retValue = null;
        // Same writable-only selection and retry as createSubcontext(Name).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.createSubcontext(name);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }

        return retValue;
    }

    public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException
    {
        // Runs on one writable component only; the aggregate itself does not repeat the change on
        // any other component.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.modifyAttributes(name, mod_op, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException
    {
        // Same writable-only selection and retry as the Name form.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.modifyAttributes(name, mod_op, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException
    {
        // Runs the modifications on a single writable component, with the same retry rules as the
        // other writes.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.modifyAttributes(name, mods);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException
    {
        // Same path as modifyAttributes(Name, ModificationItem[]).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.modifyAttributes(name, mods);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException
    {
        DirContext retValue = null;
        // Creation with attributes follows the same writable-only selection as createSubcontext
        // without attributes.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.createSubcontext(name, attrs);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }

        return retValue;
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException
    {
        DirContext retValue = null;
        // Same path as createSubcontext(Name, Attributes).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null && retValue == null)
        {
            try
            {
                retValue = ctx.createSubcontext(name, attrs);
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }

        return retValue;
    }


    public void bind(Name name, Object obj) throws NamingException
    {
        // Example: the bind fails on writable component A with a CommunicationException, A is
        // deactivated, another writable component is selected and the bind is attempted again
        // there; with no writable component left, NoDirectoriesAvailableException ends the call.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.bind(name, obj);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void bind(String name, Object obj) throws NamingException
    {
        // Same writable-only selection and retry as bind(Name, Object).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.bind(name, obj);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        // Rebinding follows the same writable-only selection and retry as bind.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rebind(name, obj);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        // Same path as rebind(Name, Object).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rebind(name, obj);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void unbind(Name name) throws NamingException
    {
        // Unbinding runs on one writable component; since that component is writable, a
        // NameNotFoundException from it reaches the caller directly.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.unbind(name);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void unbind(String name) throws NamingException
    {
        // Same path as unbind(Name).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.unbind(name);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        // Both names are handled by the same chosen component, so the rename never spans two
        // components.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rename(oldName, newName);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        // Same path as rename(Name, Name).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rename(oldName, newName);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        // Binding with attributes follows the same writable-only selection and retry as the plain
        // bind.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.bind(name, obj, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException
    {
        // Same path as bind(Name, Object, Attributes).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.bind(name, obj, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        // Rebinding with attributes uses the same writable-only selection and retry as the other
        // writes.
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rebind(name, obj, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException
    {
        // Same path as rebind(Name, Object, Attributes).
        ComponentDirContext ctx = getComponentDirContext(true);

        while (ctx != null)
        {
            try
            {
                ctx.rebind(name, obj, attrs);
                break;
            }
            catch (NamingException nex)
            {
                ctx = evaluateExceptionAndGetNextAvailableContext(nex, ctx, true);
            }
        }
    }
}
