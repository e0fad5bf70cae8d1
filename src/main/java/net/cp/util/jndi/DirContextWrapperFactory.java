package net.cp.util.jndi;

import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
* This abstract class provides a generic initial context factory for different
* implementations of {@link DirContextWrapper DirContextWrapper}.
*/
public abstract class DirContextWrapperFactory implements InitialContextFactory
{
    /**
    * @see javax.naming.spi.InitialContextFactory#getInitialContext(Hashtable)
    */
    public final Context getInitialContext( Hashtable env ) throws NamingException
    {
        // The nested context gets a new table, so the caller's environment is never altered.
        Hashtable newEnv = new Hashtable();
        updateEnvWrapLevel( env, newEnv );
        
        return createInitialContext(newEnv);
    }
    
    /**
    * Create an instance of a DirContextWrapper for the wrapping scheme specified.
    * @param env the environment
    * @return the wrapped Context
    * @throws NamingException if there is a naming exception
    */
    protected abstract DirContextWrapper createInitialContext(Hashtable env) throws NamingException;
    
    /**
    * Updates the wrap level of the environment for a wrapping DirContext.
    * @param env the source environment before initial context creation
    * @param newEnv the destination environment to be used for the creation of an initial context
    * @throws NamingException if an issue occurs while updating the wrap level
    */
    private void updateEnvWrapLevel( Hashtable env, Hashtable newEnv ) throws NamingException
    {
        Iterator i = env.keySet().iterator();
        while (i.hasNext())
        {
            String key = (String)i.next();
            
            // The caller's factory entry names this factory. It is dropped and replaced below by
            // the wrapped.factory.initial value, which moves the environment one wrap level down.
            if ( key.equals( Context.INITIAL_CONTEXT_FACTORY ) )
            {
                continue;
            }
            
            if ( key.equals( "wrapped.factory.initial" ) )
            {
                newEnv.put( Context.INITIAL_CONTEXT_FACTORY, env.get( key ) );
                continue;
            }
            
            // Numbered keys shift down one level. For example, wrapped.factory.initial.1 becomes
            // wrapped.factory.initial and wrapped.factory.initial.3 becomes
            // wrapped.factory.initial.2. Any key with this prefix whose text after the last dot is
            // not an integer raises a NamingException. Keys and these values must be Strings or
            // the casts fail.
            if ( key.startsWith( "wrapped.factory.initial" ) )
            {
                String value = (String)env.get( key );
                
                try
                {
                    int index = Integer.parseInt( key.substring( ( key.lastIndexOf( '.' ) + 1 ) ) ) - 1;
                    
                    if ( index == 0 )
                    {
                        newEnv.put( "wrapped.factory.initial", value );
                    }
                    else
                    {
                        newEnv.put( "wrapped.factory.initial" + "." + index, value );
                    }
                }
                catch ( NumberFormatException e )
                {
                    NamingException ne = new NamingException( "Improper key in environment [" + key + "]" );
                    ne.setRootCause( e );
                    throw ne;
                }
                
                continue;
            }
            
            newEnv.put( key, env.get( key ) );
        }
    }
}
