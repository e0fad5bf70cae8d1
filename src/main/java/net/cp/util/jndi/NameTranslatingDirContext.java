/*
 * Routes every name-based directory operation through a name translation step before handing it to
 * the wrapped context. Each overload, whether it takes a String or a Name, calls one of the two
 * abstract translateName methods, turns the resulting Name into a String with toString, and passes
 * that String to the matching String overload of the superclass. Attributes, modification items,
 * filters, filter arguments, attribute ID lists and search controls pass through unchanged; only
 * names are rewritten. The schema lookups also mark any returned NameTranslatingDirContext as a
 * schema context, which subclasses can read through isSchema when choosing how to translate.
 */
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

/**
* A partial implementation of {@link javax.naming.directory.DirContext DirContext}
* used to wrap name transformations.
*/
public abstract class NameTranslatingDirContext extends DirContextWrapper
{
    // Member Data
    private boolean isSchema = false;
    // Constructors
    /**
    * Instance constructor setting up the implementation of
    * {@link javax.naming.directory.DirContext DirContext} to
    * nest by this class.
    * @param environment the environment used by the implementation
    * @throws NamingException if there is a problem with the implementation
    */
    protected NameTranslatingDirContext( Hashtable environment ) throws NamingException
    {
        // The environment goes straight to the superclass; isSchema starts false and is changed
        // only by the schema lookup methods, which set it on the context they return.
        super( environment );
    }
    
    // Methods
    /**
    * <p>
    * Returns an indication whether this instance is pointing to a schema.
    * </p>
    * <p>'true' indicates the instances base context is a schema DirContext
    * as part of a schema extension.</p>
    * @return true if the instance is pointing to a schema, false otherwise.
    */
    protected boolean isSchema() { return isSchema; }
    
    /**
    * Abstract method that specific implementations of this class should implement.
    * @param name the name to translate
    * @return the name to be replaced with the translated name
    * @throws NamingException if there is a problem with translating the name
    * @see #translateName(Name)
    */
    protected abstract Name translateName( String name ) throws NamingException;
    
    /**
    * @see #translateName(String)
    */
    protected abstract Name translateName( Name name ) throws NamingException;
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(java.lang.String, java.lang.Object)
    */
    public void bind( String name, Object obj ) throws NamingException
    {
        // Translation runs before the superclass call, so a NamingException from translateName
        // aborts the bind before the wrapped context is touched; translateName must not return
        // null here, because toString is called on its result.
        super.bind( translateName( name ).toString(), obj );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(javax.naming.Name, java.lang.Object)
    */
    public void bind( Name name, Object obj ) throws NamingException
    {
        // The Name overload also ends in the String overload of the superclass, so the wrapped
        // context receives the translated name as text rather than as a Name object.
        super.bind( translateName( name ).toString(), obj );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void bind( String name, Object obj, Attributes attrs ) throws NamingException
    {
        // Only the name is translated; the attribute set is forwarded exactly as given, with its
        // attribute IDs unchanged.
        super.bind( translateName( name ).toString(), obj, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#bind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void bind( Name name, Object obj, Attributes attrs ) throws NamingException
    {
        super.bind( translateName( name ).toString(), obj, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#composeName(java.lang.String, java.lang.String)
    */
    public String composeName( String name, String prefix ) throws NamingException
    {
        // Both arguments are translated separately, name before prefix, and composed by the Name
        // overload of the superclass; the composed Name is then turned back into a String, so the
        // caller gets the text form of the composition of the translated parts.
        return super.composeName( translateName( name ), translateName( prefix ) ).toString();
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#composeName(javax.naming.Name, javax.naming.Name)
    */
    public Name composeName( Name name, Name prefix ) throws NamingException
    {
        // Unlike the other operations, composition delegates with the translated Name objects
        // themselves rather than their string forms.
        return super.composeName( translateName( name ), translateName( prefix ) );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(java.lang.String)
    */
    public Context createSubcontext( String name ) throws NamingException
    {
        // The returned Context is whatever the superclass produces for the translated name;
        // nothing here wraps or marks it.
        return super.createSubcontext( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(javax.naming.Name)
    */
    public Context createSubcontext( Name name ) throws NamingException
    {
        return super.createSubcontext( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(java.lang.String, javax.naming.directory.Attributes)
    */
    public DirContext createSubcontext( String name, Attributes attrs ) throws NamingException
    {
        // The attributes for the new entry are forwarded untranslated; only the entry's name is
        // mapped.
        return super.createSubcontext( translateName( name ).toString(), attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#createSubcontext(javax.naming.Name, javax.naming.directory.Attributes)
    */
    public DirContext createSubcontext( Name name, Attributes attrs ) throws NamingException
    {
        return super.createSubcontext( translateName( name ).toString(), attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#destroySubcontext(java.lang.String)
    */
    public void destroySubcontext( String name ) throws NamingException
    {
        // If translateName throws, the superclass call is never made, so nothing is destroyed.
        super.destroySubcontext( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#destroySubcontext(javax.naming.Name)
    */
    public void destroySubcontext( Name name ) throws NamingException
    {
        super.destroySubcontext( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(java.lang.String)
    */
    public Attributes getAttributes( String name ) throws NamingException
    {
        // Only the lookup name is translated; the Attributes come back exactly as the superclass
        // returns them, with their IDs not mapped back.
        return super.getAttributes( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(javax.naming.Name)
    */
    public Attributes getAttributes( Name name ) throws NamingException
    {
        return super.getAttributes( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(java.lang.String, java.lang.String[])
    */
    public Attributes getAttributes( String name, String[] attrIds ) throws NamingException
    {
        // The attrIds array is forwarded untranslated, so a null array reaches the superclass as
        // null.
        return super.getAttributes( translateName( name ).toString(), attrIds );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getAttributes(javax.naming.Name, java.lang.String[])
    */
    public Attributes getAttributes( Name name, String[] attrIds ) throws NamingException
    {
        return super.getAttributes( translateName( name ).toString(), attrIds );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getNameParser(java.lang.String)
    */
    public NameParser getNameParser( String name ) throws NamingException
    {
        // The parser is requested for the translated name, not for the name the caller supplied.
        return super.getNameParser( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getNameParser(javax.naming.Name)
    */
    public NameParser getNameParser( Name name ) throws NamingException
    {
        return super.getNameParser( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#list(java.lang.String)
    */
    public NamingEnumeration list( String name ) throws NamingException
    {
        // Entries come back as the superclass yields them; names inside the results are not
        // translated back to the caller's form.
        return super.list( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#list(javax.naming.Name)
    */
    public NamingEnumeration list( Name name ) throws NamingException
    {
        return super.list( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#listBindings(java.lang.String)
    */
    public NamingEnumeration listBindings( String name ) throws NamingException
    {
        // As with list, only the starting name is translated, and the bound names in the results
        // are left as the superclass produces them.
        return super.listBindings( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#listBindings(javax.naming.Name)
    */
    public NamingEnumeration listBindings( Name name ) throws NamingException
    {
        return super.listBindings( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#lookup(java.lang.String)
    */
    public Object lookup( String name ) throws NamingException
    {
        // The object returned is whatever the superclass resolves for the translated name.
        return super.lookup( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#lookup(javax.naming.Name)
    */
    public Object lookup( Name name ) throws NamingException
    {
        return super.lookup( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#lookupLink(java.lang.String)
    */
    public Object lookupLink( String name ) throws NamingException
    {
        // The link check is done against the translated name, so a link is detected only if it
        // exists under the mapped name.
        return super.lookupLink( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#lookupLink(javax.naming.Name)
    */
    public Object lookupLink( Name name ) throws NamingException
    {
        return super.lookupLink( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(java.lang.String, javax.naming.directory.ModificationItem[])
    */
    public void modifyAttributes( String name, ModificationItem[] mods ) throws NamingException
    {
        // The modification items are forwarded as given; only the target entry's name is
        // translated.
        super.modifyAttributes( translateName( name ).toString(), mods );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(javax.naming.Name, javax.naming.directory.ModificationItem[])
    */
    public void modifyAttributes( Name name, ModificationItem[] mods ) throws NamingException
    {
        super.modifyAttributes( translateName( name ).toString(), mods );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(java.lang.String, int, javax.naming.directory.Attributes)
    */
    public void modifyAttributes( String name, int mod_op, Attributes attrs ) throws NamingException
    {
        // The modification operation code and the attributes are forwarded unchanged.
        super.modifyAttributes( translateName( name ).toString(), mod_op, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#modifyAttributes(javax.naming.Name, int, javax.naming.directory.Attributes)
    */
    public void modifyAttributes( Name name, int mod_op, Attributes attrs ) throws NamingException
    {
        super.modifyAttributes( translateName( name ).toString(), mod_op, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(java.lang.String, java.lang.Object)
    */
    public void rebind( String name, Object obj ) throws NamingException
    {
        // As with bind, a translation failure stops the rebind before any existing binding is
        // replaced.
        super.rebind( translateName( name ).toString(), obj );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(javax.naming.Name, java.lang.Object)
    */
    public void rebind( Name name, Object obj ) throws NamingException
    {
        super.rebind( translateName( name ).toString(), obj );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(java.lang.String, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void rebind( String name, Object obj, Attributes attrs ) throws NamingException
    {
        // The attributes are forwarded as given; only the name is mapped.
        super.rebind( translateName( name ).toString(), obj, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rebind(javax.naming.Name, java.lang.Object, javax.naming.directory.Attributes)
    */
    public void rebind( Name name, Object obj, Attributes attrs ) throws NamingException
    {
        super.rebind( translateName( name ).toString(), obj, attrs );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rename(java.lang.String, java.lang.String)
    */
    public void rename( String oldName, String newName ) throws NamingException
    {
        // Both names are translated, oldName before newName; if translating either one throws, no
        // rename reaches the superclass.
        super.rename( translateName( oldName ).toString(), translateName( newName ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#rename(javax.naming.Name, javax.naming.Name)
    */
    public void rename( Name oldName, Name newName ) throws NamingException
    {
        // Each Name is translated and converted to text separately, so the superclass receives two
        // strings rather than Name objects.
        super.rename( translateName( oldName ).toString(), translateName( newName ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, javax.naming.directory.Attributes)
    */
    public NamingEnumeration search( Name name, Attributes matchingAttributes ) throws NamingException
    {
        // Only the search base is translated; the matching attributes keep their caller IDs.
        return super.search( translateName( name ).toString(), matchingAttributes );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, javax.naming.directory.Attributes)
    */
    public NamingEnumeration search( String name, Attributes matchingAttributes ) throws NamingException
    {
        return super.search( translateName( name ).toString(), matchingAttributes );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, java.lang.String, javax.naming.directory.SearchControls)
    */
    public NamingEnumeration search( String name, String filter, SearchControls cons ) throws NamingException
    {
        // The filter string and controls are forwarded verbatim, so names that appear inside the
        // filter are not translated, only the base name of the search.
        return super.search( translateName( name ).toString(), filter, cons );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, javax.naming.directory.Attributes, java.lang.String[])
    */
    public NamingEnumeration search( String name, Attributes matchingAttributes, String[] attrIds )
    throws NamingException
    {
        // Neither the matching attributes nor the requested attribute IDs are mapped here.
        return super.search( translateName( name ).toString(), matchingAttributes, attrIds );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, java.lang.String, javax.naming.directory.SearchControls)
    */
    public NamingEnumeration search( Name name, String filter, SearchControls cons ) throws NamingException
    {
        return super.search( translateName( name ).toString(), filter, cons );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, javax.naming.directory.Attributes, java.lang.String[])
    */
    public NamingEnumeration search( Name name, Attributes matchingAttributes, String[] attrIds )
    throws NamingException
    {
        // The Name form differs from the String form only in which translateName overload runs
        // first.
        return super.search( translateName( name ).toString(), matchingAttributes, attrIds );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(java.lang.String, java.lang.String, java.lang.Object[], javax.naming.directory.SearchControls)
    */
    public NamingEnumeration search( String name, String filterExpr, Object[] filterArgs, SearchControls cons )
    throws NamingException
    {
        // filterArgs pass through unchanged, so values substituted into the filter's placeholders
        // keep the form the caller gave them.
        return super.search( translateName( name ).toString(), filterExpr, filterArgs, cons );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#search(javax.naming.Name, java.lang.String, java.lang.Object[], javax.naming.directory.SearchControls)
    */
    public NamingEnumeration search( Name name, String filterExpr, Object[] filterArgs, SearchControls cons )
    throws NamingException
    {
        return super.search( translateName( name ).toString(), filterExpr, filterArgs, cons );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#unbind(java.lang.String)
    */
    public void unbind( String name ) throws NamingException
    {
        // The translated name is the one unbound in the wrapped context; the caller's name is
        // never passed down.
        super.unbind( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#unbind(javax.naming.Name)
    */
    public void unbind( Name name ) throws NamingException
    {
        // As with the String form, a failing translation leaves the binding in place.
        super.unbind( translateName( name ).toString() );
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getSchema(java.lang.String)
    */
    public DirContext getSchema( String name ) throws NamingException
    {
        // The schema context is fetched for the translated name, as with every other lookup.
        DirContext ctx = super.getSchema( translateName( name ).toString() );
        
        // The flag is set on the returned context, not on this one; a result of any other
        // DirContext type is returned untouched, and the flag is never cleared once set.
        if ( ctx instanceof NameTranslatingDirContext )
        {
            ( ( NameTranslatingDirContext ) ctx ).isSchema = true;
        }
        
        // The same object the superclass produced is returned, now marked as a schema context if
        // it is a NameTranslatingDirContext.
        return ctx;
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getSchema(javax.naming.Name)
    */
    public DirContext getSchema( Name name ) throws NamingException
    {
        // Same marking as the String overload, so both forms yield a flagged result for the same
        // translated name.
        DirContext ctx = super.getSchema( translateName( name ).toString() );
        
        if ( ctx instanceof NameTranslatingDirContext )
        {
            ( ( NameTranslatingDirContext ) ctx ).isSchema = true;
        }
        
        return ctx;
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getSchemaClassDefinition(java.lang.String)
    */
    public DirContext getSchemaClassDefinition( String name ) throws NamingException
    {
        DirContext ctx = super.getSchemaClassDefinition( translateName( name ).toString() );
        
        // Class definitions are marked the same way as schema roots, so isSchema is true for both
        // kinds of result.
        if ( ctx instanceof NameTranslatingDirContext )
        {
            ( ( NameTranslatingDirContext ) ctx ).isSchema = true;
        }
        
        // A result that is not a NameTranslatingDirContext still returns normally, just without
        // the flag.
        return ctx;
    }
    
    /**
    * @see net.cp.util.jndi.DirContextWrapper#getSchemaClassDefinition(javax.naming.Name)
    */
    public DirContext getSchemaClassDefinition( Name name ) throws NamingException
    {
        // The Name form translates through the Name overload of translateName before fetching the
        // class definition.
        DirContext ctx = super.getSchemaClassDefinition( translateName( name ).toString() );
        
        // The flag is set directly on the returned instance's private field, which this class can
        // reach because the object is of the same class.
        if ( ctx instanceof NameTranslatingDirContext )
        {
            ( ( NameTranslatingDirContext ) ctx ).isSchema = true;
        }
        
        // The marked context is returned to the caller as a plain DirContext.
        return ctx;
    }
}
