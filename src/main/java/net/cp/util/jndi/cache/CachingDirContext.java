package net.cp.util.jndi.cache;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import net.cp.util.jndi.DirContextWrapper;
import net.cp.util.log.Log;

/**
 * A simple caching implementation for JNDI {@link javax.naming.directory.DirContext}.
 * Returned contexts also serve cached responses.
 */
class CachingDirContext extends DirContextWrapper
{
    /** Class logger */
    private static final Log log = Log.getInstance(CachingDirContext.class);

    /**
     * Used unless the environment sets a seconds or millis value; 60000 ms is one minute.
     */
    private static final long DEFAULT_STALE_MILLIS = 60000; /* 60 sec default */

    /** Size of each attribute cache */
    private static final int MAX_CACHE_SIZE = 5120;

    /**
     * Contains a map of context environments to SoftReferences to
     * instances of CacheMap objects.  The expectation is that as memory runs
     * low, the attributeMaps will be deleted by the garbage collector.
     */
    private static final Map attributeMaps = new HashMap();

    /** Specify how long to cache attributes (seconds). */
    public static final String STALE_TIME_SECONDS_PROP = "net.cp.util.jndi.cache.refreshseconds";

    /** Specify how long to cache attributes (milliseconds). */
    public static final String STALE_TIME_MILLIS_PROP = "net.cp.util.jndi.cache.refreshmillis";

    /**
     * Default life time of cached attributes for an entry (in millis)
     */
    private long staleMillis = DEFAULT_STALE_MILLIS;

    /**
     * Prefix that relative names are composed with to form cache keys. It is empty for a context
     * made from an environment. Lookup and createSubcontext set it so that a child and its parent
     * use the same key for the same entry.
     */
    private String fullName = "";

    /**
     * The CacheMap containing the attributes for nodes cached by this context.
     */
    private Map attributeMap = null;

    /**
     * wrapper class for caching referenced objects, with the reference held
     * using a SoftReference. This allows (or should allow) the objects to be
     * allowed to be garbage collected when memory resources are low.
     */
    private class TimeStampedObject extends SoftReference
    {
        /**
         * Absolute expiry time in milliseconds, not the time the entry was stored.
         */
        private long stamp = 0;
        /**
         * Taken once at creation so that toString can still describe the entry after the referent
         * has been collected.
         */
        private String objString = null;

        public TimeStampedObject(Object referent)
        {
            super(referent);
            // With staleMillis 60000 and a current time of T, the entry is valid until T+60000.
            stamp = System.currentTimeMillis()+staleMillis;
            objString = String.valueOf(referent);
        }
        
        /**
         * Retrieve the timestamp of when cached object expires.
         * @return the expiry time in milliseconds.
         */
        public long getStamp()
        {
            return stamp;
        }

        /**
         * Update the timestamp on this cached object, making it valid
         * for another 'staleMillis' milliseconds.
         */
        public void updateStamp()
        {
            stamp = System.currentTimeMillis()+staleMillis;
        }

        public String toString()
        {
            // The remaining time goes negative once the entry has expired.
            return "TSO: "+objString+", expires in "+(stamp-System.currentTimeMillis())+"ms";
        }
    }

    /**
     * Create instance.  Used internally to create new objects that are
     * returned from LDAP calls.
     * @param ctx parent context
     * @throws NamingException when superclass cannot create itself.
     */
    private CachingDirContext(LdapContext ctx)
    throws NamingException {
        super(ctx);
        // A child reads its expiry settings from the parent context's environment, so it ends up
        // with the same lifetime.
        setupStaleSeconds(ctx.getEnvironment());
    }
    
    /**
     * Create a new CachingDirContext.
     * @param env environment summary
     */
    CachingDirContext(Hashtable env)
    throws NamingException {
        super(env);
        setupStaleSeconds(env);
    }

    /**
     * Creates a caching directory context from a parent context.
     * @param ctx parent context.
     * @return caching directory context.
     */
    protected DirContext createWrapper(DirContext ctx)
    throws NamingException {
        // Only LDAP contexts are wrapped. Any other context is returned as is and does no caching.
        if (ctx instanceof LdapContext) {
            CachingDirContext newCtx = new CachingDirContext((LdapContext) ctx);
            // Starts from this context's prefix. Lookup and createSubcontext then overwrite it
            // with the composed name.
            newCtx.fullName = this.fullName;
            return newCtx;
        }
        return ctx;
    }

    /**
     * Setup the number of seconds that cached items expire.
     * @param env environment properties to search for timeouts.
     */
    private void setupStaleSeconds(Hashtable env)
    {
        String staleString = null;

        // The seconds property wins. If it is present but does not parse, the default is kept and
        // the millis property is never consulted. For example, "30" gives 30000 ms.
        if ((staleString = (String) env.get(STALE_TIME_SECONDS_PROP)) != null) {
            try {
                staleMillis = Long.parseLong(staleString)*1000;
            } catch (NumberFormatException ex) {
                if (log.logError()) {
                    log.error("Unable to set context cache seconds to "+
                    staleString+", using default instead.");
                }
            }
        } else
        if ((staleString = (String) env.get(STALE_TIME_MILLIS_PROP)) != null) {
            try {
                staleMillis = Long.parseLong(staleString);
            } catch (NumberFormatException ex) {
                if (log.logError()) {
                    log.error("Unable to set context cache milliseconds to "+
                    staleString+", using default instead.");
                }
            }
        }
    }

    /**
     * Static method that allows for a cache to be cleared that is for the
     * indicated environment summary.  This allows a system administration tool
     * the abiity to clear directory caches underneath it without restarting the
     * application.
     * @param env environment properties info a InitialContextFactory will use.
     */
    public static void clearCache(Hashtable env)
    {
        // The key is matched by Hashtable equality. Contexts that have already fetched their map
        // keep using it after this call.
        synchronized (attributeMaps) {
            attributeMaps.remove(env);
        }
    }

    /**
     * Clears a cache for this instance's environment summary.
     * @throws NamingException when source context cannot retrieve environment.
     */
    public void clearCache()
    throws NamingException
    {
        clearCache(getEnvironment());
    }

    /**
     * Gets or creates the attributeMap for use in storing previously
     * retrieved objects.  The map is held through a SoftReference so that it
     * can potentially be freed when the VM experiences memory pressure.
     * @return the attribute map for this instance's environment summary'
     * @throws NamingException when parent cannot supply a environment summary.
     */
    private Map getAttributeMap()
        throws NamingException
    {
        // The map is resolved once per instance and then held in a field. The field is a strong
        // reference, so the shared map stays alive while this context exists.
        if (attributeMap == null) {
            Hashtable env = this.getEnvironment();

            // The lookup and the registration share the lock, so contexts for the same
            // environment always get the same map.
            synchronized (attributeMaps) {
                SoftReference ref = (SoftReference) attributeMaps.get(env);
                if (ref != null) {
                    attributeMap = (Map) ref.get();
                }

                // This runs when there is no entry yet or when the soft reference has been cleared.
                // The new, empty map replaces whatever was registered for this environment.
                if (attributeMap == null) {
                    attributeMap = new CacheMap(MAX_CACHE_SIZE);
                    ref = new SoftReference(attributeMap);
                    attributeMaps.put(env, ref);
                }
            }

            if (log.logDebug()) {
                log.debug("Getting attribute cache ["+attributeMap+
                    "] for environment ["+env+"]");
            }
        }

        return attributeMap;
    }

    /**
     * retrieve cached attriutes from the local cache when possible.  If there
     * aren't any in the cache, get them from LDAP.
     * @param name node name to get attributes for
     * @param retAttrs if specificed, indicate which attributes to return.  If
     *        null, returns all attributes.
     * @return attributes for the specified node.
     */
    private Attributes getAttributesFromMap(Object name, String[] retAttrs)
    throws NamingException
    {
        Map attributeMap = getAttributeMap();
        // Keys are absolute names, so the same entry reached through different contexts hits one
        // cache slot.
        String fullName = composeName(name.toString(), this.fullName);
        TimeStampedObject tso = (TimeStampedObject) attributeMap.get(fullName);
        Attributes origAttrs = null;
        long timeNow = System.currentTimeMillis();

        // An entry counts only while its expiry is at or after the current time. It is also
        // ignored once its referent has been collected.
        if (tso != null && tso.getStamp() >= timeNow) {
            origAttrs = (Attributes) tso.get();
        }

        // Locking the shared map means only one directory read runs at a time for this
        // environment.
        if (origAttrs == null) {
            // Here we use the attribute map as the synchronization item.
            synchronized (attributeMap) {
                if (log.logDebug()) {
                    log.debug("Reading attributes for "+fullName+" from directory.");
                }
                // Expire any previously stored attributes.
                attributeMap.remove(fullName);

                if (name instanceof String) {
                    // All attributes are always read, even when retAttrs is given. The cached set
                    // can then serve later requests for any subset.
                    origAttrs = super.getAttributes((String) name);
                } else
                if (name instanceof Name) {
                    origAttrs = super.getAttributes((Name) name);
                } else {
                    // Only String and Name are accepted, matching the public overloads that call
                    // this method.
                    throw new ClassCastException("name must be String or Name.");
                }
                // The entry is stored only after a successful read. If the directory read throws,
                // the old entry has already been removed and nothing replaces it.
                attributeMap.put(fullName, new TimeStampedObject(origAttrs));
            }
        } else if (log.logDebug()) {
            log.debug("Getting attributes for "+fullName+" from cache ["+
                (tso.getStamp()-timeNow)+"ms to expiry].");
        }

        // The result is a new set built from clones, so callers that change it do not alter the
        // cached attributes. Its IDs ignore case, as directory attribute names do.
        Attributes attrs = new BasicAttributes(true);
        if (retAttrs == null) {
            Attribute attr = null;
            for (Enumeration e = origAttrs.getAll(); e.hasMoreElements(); ) {
                attr = (Attribute) e.nextElement();
                if (log.logDebug()) {
                    log.debug("    "+attr);
                }
                attrs.put((Attribute) attr.clone());
            }
        } else {
            Attribute attr = null;
            for (int i = 0; i < retAttrs.length; i++) {
                // Requested IDs that the entry lacks are skipped, so the result may hold fewer
                // attributes than asked for.
                attr = origAttrs.get(retAttrs[i]);
                if (attr != null) {
                    if (log.logDebug()) {
                        log.debug("    "+attr);
                    }
                    attrs.put((Attribute) attr.clone());
                }
            }
        }

        return attrs;
    }

    /**
     * Retrieves a named set of attributes
     * @param name name of entry.
     * @return all attributes of entry.
     * @throws NamingException when get fails.
     */
    public Attributes getAttributes(String name)
    throws NamingException
    {
        return getAttributes(name, null);
    }

    /**
     * Retrieves a named set of attributes
     * @param name name of entry.
     * @return all attributes of entry.
     * @throws NamingException when get fails.
     */
    public Attributes getAttributes(Name name)
    throws NamingException
    {
        return getAttributes(name, null);
    }

    /**
     * Retrieves a named set of specific attributes
     * @param name name of entry.
     * @param retAttrs optional array of attributes to retrieve, or null.
     * @return all attributes of entry.
     * @throws NamingException when get fails.
     */
    public Attributes getAttributes(String name, String[] retAttrs)
    throws NamingException
    {
        return getAttributesFromMap(name, retAttrs);
    }

    /**
     * Retrieves a named set of specific attributes
     * @param name name of entry.
     * @param retAttrs optional array of attributes to retrieve, or null.
     * @return all attributes of entry.
     * @throws NamingException when get fails.
     */
    public Attributes getAttributes(Name name, String[] retAttrs)
    throws NamingException
    {
        return getAttributesFromMap(name, retAttrs);
    }

    /**
     * Merge up modified attribute with locally stored attribute.
     * @param orig attribute modification is to be applied to
     * @param op one of DirContext.ADD_ATTRIBUTE,
     *        DirContext.REPLACE_ATTRIBUTE, DirContext.REMOVE_ATTRIBUTE.
     * @param attr the attribute to be modified
     */
    private void mergeModify(Attributes orig, int op, Attribute attr)
    throws NamingException
    {
        // Ops other than the three handled below leave the cached set unchanged.
        switch (op) {
        case DirContext.ADD_ATTRIBUTE:
            Attribute origAttr = orig.get(attr.getID());
            if (origAttr == null) {
if (log.logDebug()) log.debug("    "+attr);
                orig.put((Attribute) attr.clone());
            } else {
                // The attribute already exists, so the new values are appended to it rather than
                // replacing it.
                for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                    Object value = e.next();
if (log.logDebug()) log.debug("    "+attr.getID()+": "+value);
                    origAttr.add(value);
                }
            }
            break;
        case DirContext.REPLACE_ATTRIBUTE:
if (log.logDebug()) log.debug("    "+attr);
            // The whole attribute is replaced with a copy of the given one, including all of its
            // values; one with no values removes the attribute, as it does in the directory.
            if (attr.size() == 0) {
                orig.remove(attr.getID());
            } else {
                orig.put((Attribute) attr.clone());
            }
            break;
        case DirContext.REMOVE_ATTRIBUTE:
            origAttr = orig.get(attr.getID());
            if (origAttr == null) {
                // Hmmm, attribute we're trying to delete doesn't exist anyways...
            } else
            if (attr.size() == 0) {
                orig.remove(attr.getID());
if (log.logDebug()) log.debug("    "+origAttr);
            } else {
                for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                    Object value = e.next();
if (log.logDebug()) log.debug("    "+attr.getID()+": "+value);
                    origAttr.remove(value);
                }
                // After specific values are removed, an attribute left empty is dropped entirely,
                // to match an entry with no such attribute.
                if (origAttr.size() == 0) {
if (log.logDebug()) log.debug("    "+attr);
                    orig.remove(attr.getID());
                }
            }
            break;
        }
    }

    /**
     * Merge modifiction of a set of attributes to locally cached entry.
     * @param name node modifications were applied to
     * @param op type of modification
     * @param newAttrs mofified attribute set
     */
    private void mergeModify(String name, int op, Attributes newAttrs)
    throws NamingException
    {
        Map attributeMap = getAttributeMap();
        String fullName = composeName(name, this.fullName);

        TimeStampedObject tso = (TimeStampedObject) attributeMap.get(fullName);
        // Only entries that are already cached are updated. A missing entry stays missing and will
        // be read fresh later.
        if (tso != null) {
            Attributes attrs = (Attributes) tso.get();
            // The referent was collected, or the entry has expired, so it is dropped instead of
            // being merged into.
            if (attrs == null || tso.getStamp() < System.currentTimeMillis()) {
                synchronized (attributeMap) {
                    attributeMap.remove(fullName);
                }
            } else {
                // Locks the cached Attributes object itself, so concurrent merges into one entry
                // do not interleave.
                synchronized (attrs) {
                    logModification(op, fullName);
                    
                    for (NamingEnumeration e = newAttrs.getAll(); e.hasMore(); ) {
                        mergeModify(attrs, op, (Attribute) e.next());
                    }
                }
                // The merged entry now reflects the write, so it gets a full new lifetime.
                tso.updateStamp();
            }
        }
    }

    /**
     * Merge modification of a set of attributes to locally cached entry.
     * @param name node modifications were applied to
     * @param modItems mofified attribute set
     */
    private void mergeModify(String name, ModificationItem[] modItems)
    throws NamingException
    {
        Map attributeMap = getAttributeMap();
        String fullName = composeName(name, this.fullName);

        TimeStampedObject tso = (TimeStampedObject) attributeMap.get(fullName);
        if (tso != null) {
            Attributes attrs = (Attributes) tso.get();
            if (attrs == null || tso.getStamp() < System.currentTimeMillis()) {
                synchronized (attributeMap) {
                    attributeMap.remove(fullName);
                }
            } else {
                synchronized (attrs) {
                    // Items are applied in array order, so later items act on the result of
                    // earlier ones.
                    for (int i = 0; i < modItems.length; i++) {
                        logModification(modItems[i].getModificationOp(), fullName);

                        mergeModify(attrs,
                            modItems[i].getModificationOp(),
                            modItems[i].getAttribute());
                    }
                }
                tso.updateStamp();
            }
        }
    }

    /**
     * log debug messages
     */
    private void logModification(int op, String fullName)
    {
        if (log.logDebug()) {
            switch (op) {
            case DirContext.ADD_ATTRIBUTE:
                log.debug("Merging ADD modification into cache for "+fullName);
                break;
            case DirContext.REPLACE_ATTRIBUTE:
                log.debug("Merging REPLACE modification into cache for "+fullName);
                break;
            case DirContext.REMOVE_ATTRIBUTE:
                log.debug("Merging REMOVE modification into cache for "+fullName);
                break;
            }
        }
    }

    /**
     * Modify the attributes on the indicated node.
     * @param name node whose attributes are modified
     * @param op type of modification
     * @param newAttrs mofified attribute set
     * @see DirContext#ADD_ATTRIBUTE
     * @see DirContext#REPLACE_ATTRIBUTE
     * @see DirContext#REMOVE_ATTRIBUTE
     */
    public void modifyAttributes(String name, int op, Attributes newAttrs)
    throws NamingException
    {
        // The directory is written first. If that call throws, the cache is not touched.
        super.modifyAttributes(name, op, newAttrs);
        mergeModify(name, op, newAttrs);
    }
    
    /**
     * Modify the attributes on the indicated node.
     * @param name node whose attributes are modified
     * @param op type of modification
     * @param newAttrs mofified attribute set
     * @see DirContext#ADD_ATTRIBUTE
     * @see DirContext#REPLACE_ATTRIBUTE
     * @see DirContext#REMOVE_ATTRIBUTE
     */
    public void modifyAttributes(Name name, int op, Attributes newAttrs)
    throws NamingException
    {
        super.modifyAttributes(name.toString(), op, newAttrs);
        mergeModify(name.toString(), op, newAttrs);
    }

    /**
     * Modify the attributes on the indicated node.
     * @param name node whose attributes are modified
     * @param modItems mofified attribute items
     * @see ModificationItem
     * @see DirContext#ADD_ATTRIBUTE
     * @see DirContext#REPLACE_ATTRIBUTE
     * @see DirContext#REMOVE_ATTRIBUTE
     */
    public void modifyAttributes(String name, ModificationItem[] modItems)
    throws NamingException
    {
        super.modifyAttributes(name, modItems);
        mergeModify(name, modItems);
    }

    /**
     * Modify the attributes on the indicated node.
     * @param name node whose attributes are modified
     * @param modItems mofified attribute items
     * @see ModificationItem
     * @see DirContext#ADD_ATTRIBUTE
     * @see DirContext#REPLACE_ATTRIBUTE
     * @see DirContext#REMOVE_ATTRIBUTE
     */
    public void modifyAttributes(Name name, ModificationItem[] modItems)
    throws NamingException
    {
        super.modifyAttributes(name.toString(), modItems);
        mergeModify(name.toString(), modItems);
    }

    /**
     * Create instance into cache
     */
    private void mergeBind(String name, Attributes attrs)
    throws NamingException
    {
        Map attributeMap = getAttributeMap();
        String fullName = composeName(name, this.fullName);

        synchronized (attributeMap) {
            if (log.logDebug()) {
                log.debug("Merging BIND into cache for "+fullName);
if (log.logDebug()) log.debug("    "+attrs);
            }

            // bind should be called on non-existent object, so storing
            // the given attrs in cache is a good idea.
            // A copy is stored, so the caller's later changes to its set do not reach the cache.
            attributeMap.put(fullName,
                new TimeStampedObject(attrs == null ? null : (Attributes) attrs.clone()));
        }
    }

    /**
     * Add an entry to the directory server.
     * @param name name of node to add
     * @param obj the object to add
     * @param attrs optional collection of attributes for node
     * @throws NamingException when add fails.
     */
    public void bind(String name, Object obj, Attributes attrs)
    throws NamingException
    {
        // The cache is updated only after the directory accepts the bind.
        super.bind(name, obj, attrs);
        mergeBind(name, attrs);
    }

    /**
     * Add an entry to the directory server.
     * @param name name of node to add
     * @param obj the object to add
     * @param attrs optional collection of attributes for node
     * @throws NamingException when add fails.
     */
    public void bind(Name name, Object obj, Attributes attrs)
    throws NamingException
    {
        super.bind(name, obj, attrs);
        mergeBind(name.toString(), attrs);
    }

    /**
     * Add or replace an entry into the directory server.
     * @param name name of entry to modify.
     * @param obj The object to bind.
     * @param attrs The collection of attributes to associate with name and obj,
     *        or null.
     * @throws NamingException when modification fails.
     */
    public void rebind(String name, Object obj, Attributes attrs)
    throws NamingException
    {
        // A rebind replaces any cached set with the attrs given here.
        super.rebind(name, obj, attrs);
        mergeBind(name, attrs);
    }

    /**
     * Add or replace an entry into the directory server.
     * @param name name of entry to modify.
     * @param obj The object to bind.
     * @param attrs The collection of attributes to associate with name and obj,
     *        or null.
     * @throws NamingException when modification fails.
     */
    public void rebind(Name name, Object obj, Attributes attrs)
    throws NamingException
    {
        super.rebind(name, obj, attrs);
        mergeBind(name.toString(), attrs);
    }
    
    /**
     * Create a subcontext and return a caching context for it.
     * @param name name of subcontext to create.
     * @param attrs collection of attributes for new subcontext.
     * @return a DirContext object for the node.
     * @throws NamingException when creation fails.
     */
    public DirContext createSubcontext(String name, Attributes attrs)
    throws NamingException
    {
        // The cast assumes the returned context is a CachingDirContext.
        CachingDirContext ctx = (CachingDirContext) super.createSubcontext(name, attrs);
        // Keyed with this context's prefix, before the child's own prefix is set below.
        mergeBind(name, attrs);
        // The child's prefix is its absolute name, so its relative names map to the same keys as
        // in this context.
        ctx.fullName = composeName(name, fullName);
        return ctx;
    }

    /**
     * Create a subcontext and return a caching context for it.
     * @param name name of subcontext to create.
     * @param attributes collection of attributes for new subcontext.
     * @return a DirContext object for the node.
     * @throws NamingException when creation fails.
     */
    public DirContext createSubcontext(Name name, Attributes attributes)
    throws NamingException
    {
        return createSubcontext(name.toString(), attributes);
    }

    /**
     * Remove reference to cached node
     */
    private void mergeUnBind(String name)
    throws NamingException
    {
        Map attributeMap = getAttributeMap();
        String fullName = composeName(name, this.fullName);

        // remove calls most likely means the node doesn't exist, so don't attempt
        // to use the returned values...
        synchronized (attributeMap) {
            if (log.logDebug()) {
                log.debug("Merging UNBIND into cache for "+fullName);
            }
            // Only the exact key is removed. Cached entries named beneath it stay until they
            // expire.
            attributeMap.remove(fullName);
        }
    }

    /**
     * Removes an entry from the directory.
     * @param name name of entry to remove.
     * @throws NamingException when removal fails.
     */
    public void unbind(String name)
    throws NamingException
    {
        // The cache entry is dropped only after the directory removal succeeds.
        super.unbind(name);
        mergeUnBind(name);
    }

    /**
     * Removes an entry from the directory.
     * @param name name of entry to remove.
     * @throws NamingException when removal fails.
     */
    public void unbind(Name name)
    throws NamingException
    {
        super.unbind(name);
        mergeUnBind(name.toString());
    }

    /**
     * Destroy a subcontext.
     * @param name name of subcontext
     * @throws NamingException when destruction fails.
     */
    public void destroySubcontext(String name)
    throws NamingException
    {
        super.destroySubcontext(name);
        mergeUnBind(name);
    }

    /**
     * Destroy a subcontext.
     * @param name name of subcontext
     * @throws NamingException when destruction fails.
     */
    public void destroySubcontext(Name name)
    throws NamingException
    {
        super.destroySubcontext(name);
        mergeUnBind(name.toString());
    }

    /**
     * Looks up an object in the directory.
     * @param name The name of the object to look up.
     * @return a caching context for the named entry.
     * @throws NamingException when look fails.
     */
    public Object lookup(String name)
    throws NamingException
    {
        CachingDirContext ctx = (CachingDirContext) super.lookup(name);
        // Gives the returned context its absolute prefix so that its reads share cache entries
        // with this one.
        ctx.fullName = composeName(name, fullName);
        return ctx;
    }

    /**
     * Looks up an object in the directory.
     * @param name The name of the object to look up.
     * @return a caching context for the named entry.
     * @throws NamingException when look fails.
     */
    public Object lookup(Name name)
    throws NamingException
    {
        // The Name form is keyed by its string form, the same as the String overload.
        return lookup(name.toString());
    }
}
