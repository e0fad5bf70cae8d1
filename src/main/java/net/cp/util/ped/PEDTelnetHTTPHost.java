package net.cp.util.ped;

import javax.naming.directory.Attributes;

import net.cp.util.log.Log;

/**
 * A telnet host that also carries HTTP connection details read from the same directory entry.
 */
public class PEDTelnetHTTPHost extends PEDTelnetHost {
    private static final Log log = Log.getInstance( PEDTelnetHTTPHost.class );
    
	/** LDAP Object class value for HTTP connection */
	static final String HTTP_OBJECT_CLASS = "CpPEDHTTPConnection";
    /** LDAP attribute for HTTP port value */
	public static String HTTP_PORT = "cpPEDHTTPPort";
    /** LDAP attribute for HTTP password value */	
	public static String HTTP_PASSWORD = "cpPEDHTTPPassword";
    
    /** The HTTP port */
    private int m_httpPort = 0;
    /** The HTTP password */
    private String m_httpPassword = null;
    
    PEDTelnetHTTPHost( Attributes attrs, PEDLog log ) throws PEDException {
    	super(attrs, log);
        // Set the http connection details
        init(attrs, PEDTelnetHTTPHost.HTTP_PASSWORD, PEDTelnetHTTPHost.HTTP_PORT);    	
        }
    
    PEDTelnetHTTPHost( Attributes attrs, String telnetPasswordAttr, String telnetPortAttr, PEDLog log) throws PEDException {
    	super(attrs, telnetPasswordAttr, telnetPortAttr, log);
        // Set the http connection details
        init(attrs, PEDTelnetHTTPHost.HTTP_PASSWORD, PEDTelnetHTTPHost.HTTP_PORT);
    }
    
    PEDTelnetHTTPHost( Attributes attrs, String telnetPasswordAttr, String telnetPortAttr, String httpPasswordAttr, String httpPortAttr, PEDLog log ) throws PEDException {
        super(attrs, telnetPasswordAttr, telnetPortAttr, log);
        // Set the http connection details
        init(attrs, httpPasswordAttr, httpPortAttr);
    }
    
    /**
     * Get the HTTP password
     * @return The HTTP password
     */
    public String getHTTPPassword() {
    	return m_httpPassword;
    }
    
    /**
     * Get the HTTP Port number
     * @return The HTTP port number
     */
    public int getHTTPPort() {
        return m_httpPort;
    }

    /**
     * A failure to read either HTTP attribute is logged at debug level and not rethrown. The host
     * is still built, with the HTTP port left at 0 and the password null for whatever was not
     * read.
     */
    private void init(Attributes attrs, String httpPasswordAttr, String httpPortAttr) throws PEDException {
       try {
           // Get the port
           m_httpPort = getPort( httpPortAttr, attrs );
           // Get the password
           m_httpPassword = getPassword( httpPasswordAttr, attrs );
       }
       catch( PEDException e ) {
    	   if( log.logDebug() ) 
    		   log.debug("Initialising PEDTelnetHTTPHost: exiting with exception", e);
       }
    }
}
