package net.cp.util.jndi;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import net.cp.util.log.Log;

/**
* This abstract class is similar to the 
* {@link NameTranslatingDirContext NameTranslatingDirContext}.
* This similarity allows for attribute wrapping and mapping to occur as well.
* Classes that extend this class are allowed to perform attribute wrapping and
* mapping without concern for having to wrap them manually.
*/
public abstract class MappingContext extends DirContextWrapper
{
    /** Log for reporting. */
    private static final Log log = Log.getInstance( MappingContext.class );
    
    /**
    * Instance constructor sets up the implementation of {@link javax.naming.directory.DirContext DirContext}
    * that is nested by this class.
    * @param environment the environment used by the implementation
    * @throws NamingException if there is a problem with the implementation
    */
    protected MappingContext(Hashtable environment) throws NamingException
    {
        super(environment);
    }
    
    /**
    * Abstract method to translate the attribute ID supplied as a parameter.
    * @param id the attribute ID to translate
    * @return the translated attribute ID
    */
    protected abstract String translate(String id);
    
    /**
    * Performs attribute ID translation on the supplied parameter.
    * @param attr the attribute to translate
    * @return the translated attribute (i.e., with a translated ID).
    * @throws NamingException if there is a problem with the translation or setting
    * the values into the new attribute.
    */
    protected Attribute translateAttribute(Attribute attr) throws NamingException
    {
        // When translate returns null or the same ID, the original instance is returned. Callers
        // compare by identity to detect this.
        String newID = translate(attr.getID());
        
        if ( newID != null && ! newID.equals(attr.getID()))
        {
            // An attribute's ID cannot be changed in place, so a new attribute is built and every
            // value is copied across in enumeration order.
            Attribute newAttr = new BasicAttribute(newID);
            NamingEnumeration ne = attr.getAll();
            while ( ne.hasMore() )
            {
                newAttr.add( ne.next() );
            }
            // Closed only after all values have been copied.
            ne.close();
            
            if ( log.logDebug() )
            {
                log.debug("Attr ID: " + attr.getID() + ", becomes: " + newID);
            }
            
            return newAttr;
        }
        
        return attr;
    }
    
    /**
    * Translates all attributes and the contained values to their destination.
    * @param attrs the attributes to translate
    * @return the translated attributes
    * @throws NamingException if there is a problem translating or adding
    * translated attributes to the return.
    */
    private Attributes translateAttributes(Attributes attrs) throws NamingException
    {
        // A null set passes through as null, which the naming API allows for these calls.
        if (attrs == null)
        {
            return null;
        }
        // A new set is returned and the input is left unchanged. Its IDs ignore case, so two
        // attributes that translate to the same ID collapse into one, with the later one kept.
        Attributes rv = new BasicAttributes(true);
        NamingEnumeration ne = attrs.getAll();
        while (ne.hasMore())
        {
            Attribute newAttr = translateAttribute((Attribute) ne.next());
            rv.put(newAttr);
        }
        ne.close();
        
        return rv;
    }
    
    /**
    * Translates all attribute IDs contained in an array.
    * @param attrIds the attribute IDs to translate.
    * @return the array of translated attribute IDs.
    */
    private String[] translateAttributes(String[] attrIds)
    {
        // A null array passes through as null, because JNDI treats a null ID list as "all
        // attributes". Turning it into an empty array would ask for none.
        if (attrIds != null)
        {
            String[] rv = new String[attrIds.length];
            
            for (int i = 0; i < attrIds.length; i++)
            {
                // Whatever translate returns is stored, including null.
                rv[i] = translate(attrIds[i]);
            }
            
            return rv;
        }
        
        return null;
    }
    
    /**
    * Translates attribute IDs for each attribute of a 
    * {@link javax.naming.directory.ModificationItem ModificationItem} in an array.
    * @param items the modification items contained in an array to be translated
    * @return the translated modification items in an array.
    * @throws NamingException if there is a problem translating the attributes.
    */
    private ModificationItem[] translateAttributes(ModificationItem[] items) throws NamingException
    {
        // A null array passes through as null. Otherwise a new array is filled, leaving the
        // caller's array as it was.
        if (items != null)
        {
            ModificationItem[] rv = new ModificationItem[items.length];
            
            for (int i = 0; i < items.length; i++)
            {
                Attribute newAttr = translateAttribute(items[i].getAttribute());
                
                // Identity check: items whose attribute was not renamed are reused as they are,
                // and only renamed ones get a new item carrying the same operation code.
                if (newAttr != items[i].getAttribute())
                {
                    rv[i] = new ModificationItem(items[i].getModificationOp(), newAttr);
                }
                else
                {
                    rv[i] = items[i];
                }
            }
            
            return rv;
        }
        
        return null;
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, javax.naming.directory.Attributes, java.lang.String[])
    */
    public NamingEnumeration search(String name, Attributes matchingAttrs, String attrIds[]) throws NamingException
    {
        // Only the request side is translated here. The search results are returned as the
        // superclass yields them.
        matchingAttrs = translateAttributes(matchingAttrs);
        attrIds = translateAttributes(attrIds);
        return super.search(name, matchingAttrs, attrIds);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, javax.naming.directory.Attributes)
    */
    public NamingEnumeration search(Name name, Attributes matchingAttrs) throws NamingException
    {
        matchingAttrs = translateAttributes(matchingAttrs);
        return super.search(name.toString(), matchingAttrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, javax.naming.directory.Attributes)
    */
    public NamingEnumeration search(String name, Attributes matchingAttrs) throws NamingException
    {
        matchingAttrs = translateAttributes(matchingAttrs);
        return super.search(name, matchingAttrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, javax.naming.directory.Attributes, java.lang.String[])
    */
    public NamingEnumeration search(Name name, Attributes matchingAttrs, String[] attrIds)
    throws NamingException
    {
        matchingAttrs = translateAttributes(matchingAttrs);
        attrIds = translateAttributes(attrIds);
        return super.search(name.toString(), matchingAttrs, attrIds);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(java.lang.String)
    */
    public Attributes getAttributes(String name) throws NamingException
    {
        // The same translate function is applied to the returned attributes. It therefore receives
        // IDs as the nested context names them, as well as the IDs callers send down.
        return translateAttributes(super.getAttributes(name));
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(javax.naming.Name, java.lang.String[])
    */
    public Attributes getAttributes(Name name, String attrIds[]) throws NamingException
    {
        // Requested IDs are translated before the call, and the attributes returned are translated
        // again afterwards.
        attrIds = translateAttributes(attrIds);
        return translateAttributes(super.getAttributes(name.toString(), attrIds));
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(java.lang.String, java.lang.String[])
    */
    public Attributes getAttributes(String name, String attrIds[]) throws NamingException
    {
        attrIds = translateAttributes(attrIds);
        return translateAttributes(super.getAttributes(name, attrIds));
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(javax.naming.Name)
    */
    public Attributes getAttributes(Name name) throws NamingException
    {
        return translateAttributes(super.getAttributes(name.toString()));
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(java.lang.String, javax.naming.directory.ModificationItem[])
    */
    public void modifyAttributes(String name, ModificationItem items[]) throws NamingException
    {
        // Each item keeps its modification operation; only the attribute IDs change.
        items = translateAttributes(items);
        super.modifyAttributes(name, items);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(javax.naming.Name, int, javax.naming.directory.Attributes)
    */
    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException
    {
        // The operation code passes through unchanged.
        attrs = translateAttributes(attrs);
        super.modifyAttributes(name.toString(), modOp, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(java.lang.String, int, javax.naming.directory.Attributes)
    */
    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException
    {
        attrs = translateAttributes(attrs);
        super.modifyAttributes(name, modOp, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(javax.naming.Name, javax.naming.directory.ModificationItem[])
    */
    public void modifyAttributes(Name name, ModificationItem items[]) throws NamingException
    {
        items = translateAttributes(items);
        super.modifyAttributes(name.toString(), items);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void bind(String name, Object obj, Attributes attrs) throws NamingException
    {
        // Only the attribute set is translated here. The name argument goes to the superclass
        // untouched.
        attrs = translateAttributes(attrs);
        super.bind(name, obj, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        attrs = translateAttributes(attrs);
        super.bind(name.toString(), obj, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        attrs = translateAttributes(attrs);
        super.rebind(name.toString(), obj, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException
    {
        attrs = translateAttributes(attrs);
        super.rebind(name, obj, attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(javax.naming.Name, javax.naming.directory.Attributes)
    */
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException
    {
        // The attribute IDs for the new entry are translated before it is created.
        attrs = translateAttributes(attrs);
        return super.createSubcontext(name.toString(), attrs);
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(java.lang.String, javax.naming.directory.Attributes)
    */
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException
    {
        attrs = translateAttributes(attrs);
        return super.createSubcontext(name, attrs);
    }
}
