package net.cp.util.ped;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.cp.util.jndi.ProviderUrl;

/**
 * The class that represents a LDAP server in PED.
 */
public class PEDLDAPHost extends PEDServiceHost {
static final String LDAP_OBJECT_CLASS = "CpPEDLDAPConnection";
private static final String LDAP_PRINCIPAL = "cpPEDLDAPPrincipal";
private static final String LDAP_PASSWORD = "cpPEDLDAPPassword";
private static final String LDAP_PORT = "cpPEDLDAPPort";
private static final String LDAP_BASE_DN = "cpPEDLDAPBaseDN";
private static final String LDAP_NAME_VALUE_PAIR = "cpPEDLDAPNameValuePair";

private static final String LDAP_MGMT_PORT = "cpPEDLDAPMgmtPort";
private static final String LDAP_LOGON_TYPE = "cpPEDLDAPLogonType";
private static final String LDAP_SSL_FLAG = "cpPEDLDAPSSLFlag";
private static final String LDAP_MASTER = "cpPEDLDAPMaster";


/**
 * The defaults below apply when the matching attribute is absent.
 */
private static final int DEFAULT_LDAP_MGMT_PORT = 2016;
private static final String DEFAULT_LDAP_LOGON_TYPE = "simple";
private static final boolean DEFAULT_LDAP_SSL_FLAG = false;


    
	private String principal = null;
	private String baseDN = null;
	private String logonType = DEFAULT_LDAP_LOGON_TYPE;
	private String masterName = null;
	private boolean useSSL = DEFAULT_LDAP_SSL_FLAG;
	private boolean isMaster = true;
	private int mgmtPort = DEFAULT_LDAP_MGMT_PORT;

	/**
	 * The superclass reads the password and port under the attribute names passed in. Principal
	 * and base DN are required. Logon type, master, SSL flag and name-value pairs are optional.
	 */
	PEDLDAPHost(Attributes attrs, PEDLog log) throws PEDException {
		super(attrs, LDAP_PASSWORD, LDAP_PORT, log);

		try {
			Attribute prinAttr = attrs.get(LDAP_PRINCIPAL);

			if (prinAttr == null) {
				throw new PEDException("User principal attribute [" + LDAP_PRINCIPAL + "] is not set.");
			}

			this.principal = (String) prinAttr.get();

			Attribute dnAttr = attrs.get(LDAP_BASE_DN);

			if (dnAttr == null) {
				throw new PEDException("Base DN attribute [" + LDAP_BASE_DN + "] is not set.");
			}

			this.baseDN = (String) dnAttr.get();

			Attribute logonTypeAttr = attrs.get(LDAP_LOGON_TYPE);
			
			if( logonTypeAttr != null) {
				this.logonType = (String)logonTypeAttr.get();
			}
			
			Attribute masterAttr = attrs.get(LDAP_MASTER);
			// A master attribute names another host as master and marks this one as not a master.
			if(masterAttr != null) {
				this.masterName = (String)masterAttr.get();
				this.isMaster = false;
			}
			Attribute sslFlagAttr = attrs.get(LDAP_SSL_FLAG);
			if(sslFlagAttr != null) {
				// True only for "true" in any case; any other text gives false.
				this.useSSL = new Boolean((String)sslFlagAttr.get()).booleanValue();
			}
			
			// Values are "name=value" entries; only the management port is read
			Attribute mgmtPortAttr = attrs.get(LDAP_NAME_VALUE_PAIR);
			if(mgmtPortAttr != null) {
				String value;
				try {
					for(NamingEnumeration ne = mgmtPortAttr.getAll(); ne.hasMore();) {
						value = (String)ne.next();
						// The text after the first '=' is parsed, e.g. "cpPEDLDAPMgmtPort=2017"
						// gives 2017. When several entries match, the last one wins.
						if(value.startsWith(LDAP_MGMT_PORT) && value.indexOf('=') > 0) {
							// An empty or non-numeric value throws NumberFormatException, which
							// becomes a PEDException.
							this.mgmtPort = Integer.parseInt(value.substring(value.indexOf('=')+1));
						}
					}
				} catch (NumberFormatException e) {
					throw new PEDException("LDAP management port must be a number", e);					
				}
			}
		} catch (NamingException e) {
			throw new PEDException("Unable to read attributes for PED host " + this.getName(), e);
		}
	}

	/**
	 * Returns if the host is a LDAP master server.
	 * 
	 * @return If the host is a LDAP master server.
	 */
	public boolean isMaster() {
		return isMaster;
	}
	
	public String getMasterName() {
		return(masterName);
	}

	/**
	 * Returns the LDAP manage dn principal.
	 * 
	 * @return The LDAP manage dn principal.
	 */
	public String getPrincipal() {
		return this.principal;
	}

	/**
	 * Returns the LDAP manage dn base dn.
	 * 
	 * @return The LDAP manage dn base dn.
	 */
	public String getBaseDN() {
		return this.baseDN;
	}
	/**
	 * Returns the LDAP Management Port.
	 * 
	 * @return The LDAP Management Port.
	 */
	public int getManagementPort() {
		return mgmtPort;
	}
	
	/**
	 * Returns the LDAP Logon Type.
	 * 
	 * @return The LDAP Logon Type.
	 */
	public String getLogonType() {
		return logonType;
	}	
	/**
	 * Returns whether the connection should be using SSL
	 * 
	 * @return Whether the connection should be using SSL
	 */
	public boolean useSSL() {
		return useSSL;
	}

	/**
	 * Returns the ProviderURL for the LDAP host entry in URL format.
	 * 
	 * @return ProviderURL for the LDAP host entry
	 */
	public String getProviderUrl() {
		return ProviderUrl.createLDAPUrl(this.getHost(), this.getPort(), this.getBaseDN());
	}

	/**
	 * Return an specific LDAP environment that contains the host specific
	 * information given a Hash of environment that has been populated with some
	 * information.
	 * 
	 * @param envMap
	 *            the environment Table
	 * @return the environment table with the host specific information.
	 */
	public Hashtable getEnvironment(Map envMap) {
		// Copies envMap, so the caller's map is never changed. Hashtable rejects null, so a null
		// value added below throws NullPointerException.
		Hashtable env = new Hashtable(envMap);

		// These keys are the standard JNDI provider URL and security property names.
		env.put("java.naming.provider.url", this.getProviderUrl());
		env.put("java.naming.security.authentication", this.getLogonType());
		env.put("java.naming.security.principal", this.getPrincipal());
		env.put("java.naming.security.credentials", this.getPassword());
		
		// Without SSL the protocol key is left as it came from envMap.
		if (this.useSSL() == true)
			env.put("java.naming.security.protocol", "ssl");

		return env;
	}

	/**
	 * The password is never included in the text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		sb.append("[principal=");
		sb.append(this.principal);
		sb.append(", baseDN=");
		sb.append(this.baseDN);
		sb.append("]");

		return sb.toString();
	}
}
