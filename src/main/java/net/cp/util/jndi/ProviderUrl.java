package net.cp.util.jndi;

import java.net.URI;
import java.net.URISyntaxException;

/**
* Contains static utility methods for creating and validating provider urls.
*/
public class ProviderUrl
{
    /**
    * Generates a provider URL for the given data.
    * @param host the host the ldap url will point to
    * @param port the port the ldap url will point to
    * @param baseDN the base distinguished name to connect to
    * @return provider url pointing to the given ldap root
    * @throws ProviderUrlException if the url cannot be built from the given values
    */
    public static String createLDAPUrl ( String host, int port, String baseDN )
    throws ProviderUrlException
    {
        try
        {
            URI ldapURI = new URI( "ldap", null, host, port, "/" + baseDN, null, null );
            return ldapURI.toASCIIString();
        }
        catch ( URISyntaxException e )
        {
            // The failing inputs are included in the message.
            StringBuffer errorValuesSB = new StringBuffer( 100 );
            errorValuesSB.append( "{" );
            errorValuesSB.append( "host = " ).append( host ).append( ", " );
            errorValuesSB.append( "port = " ).append( port ).append( ", " );
            errorValuesSB.append( "baseDN = " ).append( baseDN );
            errorValuesSB.append( "}" );
            throw new ProviderUrlException( "Failed to create the ldap provider url with the following values. " + errorValuesSB, e );
        }
    }
    
    /**
    * Validates the given URL.<br>
    * Currently attempts to parse the url and if it cannot then it considers the url to be invalid.
    * @param  providerURL the URL to evaluate
    * @return True if the url is valid, false otherwise
    */
    public static boolean isValid( String providerURL )
    {
        try
        {
            // Parsing is the only check made. A null argument throws NullPointerException, which
            // is not caught here.
            new URI( providerURL );
            return true;
        }
        catch ( URISyntaxException e )
        {
            return false;
        }
    }
}
