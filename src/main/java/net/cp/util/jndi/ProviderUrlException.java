package net.cp.util.jndi;

/**
* Thrown by methods in the {@link ProviderUrl ProviderUrl} class.  Arising
* from rule violations.
*/
public class ProviderUrlException extends RuntimeException
{
    /**
     * Unchecked, so callers of createLDAPUrl need not declare or catch it.
     */
    public ProviderUrlException()
    {
        super();
    }
    
    public ProviderUrlException( String gripe )
    {
        super( gripe );
    }
    
    public ProviderUrlException( String gripe, Exception e )
    {
        super( gripe, e );
    }
}
