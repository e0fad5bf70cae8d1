package net.cp.util.ped;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.cp.util.security.EncryptionException;
import net.cp.util.security.StringCipher;

/**
 * Base class for a PED Service host. The <code>PEDServiceHost</code> type
 * encapsulates all the attributes that a host may have. It provides a record
 * for a host.
 * 
 */
public abstract class PEDServiceHost {
	/** The host type is unknown */
	public static final int STATUS_UNKNOWN = 0;

	/** The host is active */
	public static final int STATUS_ACTIVE = 1;

	/** The host is inactive */
	public static final int STATUS_INACTIVE = 2;

	/** Used as a parameter by getInstance, specifies a manager port */
	public static final int MANAGER_PORT = 0;

	/** Used as a parameter by getInstance, specifies a user port */
	public static final int USER_PORT = 1;

	/** LDAP attribute for specifying the service types for the host */
	static final String PED_SERVICE_TYPE = "cpPEDServiceType";

	/** LDAP attribute specifying the object class */
	static final String OBJECT_CLASS = "objectClass";

	/** LDAP attribute specifying the host name */
	static final String PED_HOST = "cpPEDHost";

	/** LDAP attribute specifying the common name */
	static final String CN = "cn";

	/** the name of the host */
	private String name = null;

	/** the host name or address */
	private String host = null;

	/** the service types this host supports */
	private Set services = null;

	/** the password */
	private String password = null;

	/** the port */
	private int port = 0;

	/** the host status */
	private int status = STATUS_ACTIVE;

	/** For subclass use in getting other attributes */
	private Attributes attrs;

	/** Custom logger for PED */
	private PEDLog log;

	/**
	 * Creates a <code>PEDServiceHost</code>.
	 * 
	 * @param attrs
	 *            the <code>Attributes</code> from which data should be
	 *            extracted to build the type.
	 * @param passwordAttr
	 *            the name of the attribute holding the password
	 * @param portAttr
	 *            the name of the attribute specifying the port
	 * @throws PEDException
	 *             if not all required attributes can be retrieved from the
	 *             supplied <code>Attributes</code>
	 */
	protected PEDServiceHost(Attributes attrs, String passwordAttr,
			String portAttr, PEDLog log) throws PEDException {
		// The log is stored first because getPassword, called a few lines below, writes to it when
		// decryption fails.
		this.log = log;
		try {
			this.attrs = attrs;
			// The name is read first, so that messages about the port and password name the host.
			// Every required attribute must be present. Any NamingException is rethrown as
			// PEDException, so callers only ever see PEDException.
			name = (String) attrs.get(CN).get();
			port = getPort(portAttr, attrs);
			password = getPassword(passwordAttr, attrs);
			Attribute hostAttr = attrs.get(PED_HOST);
			if (hostAttr == null)
				throw new PEDException("Host attribute [" + PED_HOST
						+ "] is not set.");
			host = (String) hostAttr.get();
			Attribute serviceAttr = attrs.get(PED_SERVICE_TYPE);
			if (serviceAttr == null)
				throw new PEDException("Service type attribute ["
						+ PED_SERVICE_TYPE + "] is not set.");
			// All values of the service type attribute are collected. Repeated values collapse to
			// one entry because the set is a HashSet.
			services = new HashSet();
			for (NamingEnumeration e = serviceAttr.getAll(); e.hasMore();) {
				services.add(e.next());
			}

		} catch (NamingException e) {
			throw new PEDException(
					"Unable to read attributes for PED service host", e);
		}
	}
	/**
	 * Obtain an instance of the appropriate <code>PEDServiceHost</code> subclass for the given attributes
	 * 
	 * @param attrs the <code>Attributes</code> representing the particular service host
	 * @param log the <code>PEDLog</code> to which appropriate log output is sent
	 * @param portType the type of port to be used: manager (<code>MANAGER_PORT</code>) or user (<code>USER_PORT</code>)
	 * @return an appropriate PED service host <code>PEDServiceHost</code>, e.g. <code>PEDTelnetHost</code> or <code>PEDLDAPHost</code>
	 */	
	static PEDServiceHost getInstance(Attributes attrs, PEDLog log, int portType) throws PEDException {
		// Branch order matters. An entry with both the telnet and HTTP object classes would also
		// match the plain telnet tests, so the combined checks come first. The LDAP class wins
		// over everything.
		PEDServiceHost host = null;
		Attribute objectClasses = attrs.get(PEDServiceHost.OBJECT_CLASS);
		// The user port and password are chosen only when portType is USER_PORT. Any other value
		// falls through to the manager attributes. An entry with only the user telnet class and no
		// user port request reaches the exception below.
		if (objectClasses.contains(PEDLDAPHost.LDAP_OBJECT_CLASS))
			host = new PEDLDAPHost(attrs, log.getPEDLog(PEDLDAPHost.class));
		else if (objectClasses.contains(PEDTelnetHost.TELNET_OBJECT_CLASS) 
					&& objectClasses.contains(PEDTelnetHTTPHost.HTTP_OBJECT_CLASS)
					&& portType == PEDServiceHost.USER_PORT)
				host = new PEDTelnetHTTPHost(attrs, PEDTelnetHost.USER_TELNET_PASSWORD, PEDTelnetHost.USER_TELNET_PORT,
						log.getPEDLog(PEDTelnetHTTPHost.class));		
		else if (objectClasses.contains(PEDTelnetHost.TELNET_OBJECT_CLASS)
				&& objectClasses.contains(PEDTelnetHTTPHost.HTTP_OBJECT_CLASS))
			host = new PEDTelnetHTTPHost(attrs, PEDTelnetHost.MANAGER_TELNET_PASSWORD, PEDTelnetHost.MANAGER_TELNET_PORT, 
					log.getPEDLog(PEDTelnetHTTPHost.class));			
		else if (objectClasses.contains(PEDTelnetHost.USER_TELNET_OBJECT_CLASS)
				&& portType == PEDServiceHost.USER_PORT)
			host = new PEDTelnetHost(attrs, PEDTelnetHost.USER_TELNET_PASSWORD,	PEDTelnetHost.USER_TELNET_PORT,
					log.getPEDLog(PEDTelnetHost.class));
		else if (objectClasses.contains(PEDTelnetHost.TELNET_OBJECT_CLASS))
			host = new PEDTelnetHost(attrs, PEDTelnetHost.MANAGER_TELNET_PASSWORD, PEDTelnetHost.MANAGER_TELNET_PORT,
					log.getPEDLog(PEDTelnetHost.class));
		else {
			throw new PEDException("Unknown service host object class " + objectClasses);
		}
		return host;
	}
		

	/**
	 * Obtain an instance of the appropriate <code>PEDServiceHost</code> subclass for the given attributes
	 * 
	 * @param attrs the <code>Attributes</code> representing the particular service host
	 * @param log the <code>PEDLog</code> to which appropriate log output is sent
	 * @return an appropriate PED service host <code>PEDServiceHost</code>, e.g. <code>PEDTelnetHost</code> or <code>PEDLDAPHost</code>
	 */
	static PEDServiceHost getInstance(Attributes attrs, PEDLog log) throws PEDException {
		// Defaults to the manager port and password attributes.
		return getInstance(attrs, log, PEDServiceHost.MANAGER_PORT);
	}

	/**
	 * Get the current status of this service host.
	 * 
	 * @return the status of the host, should be one of the constants of this
	 *         type
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Get the name of this service host. The name is taken from the "cn"
	 * attribute of the directory entry.
	 * 
	 * @return the name of this service host.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the physical host name or address, as taken from the directory
	 * attribute.
	 * 
	 * @return the name or address of the host on which the service is
	 *         provided
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the password used to connect to this host
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Get the port on which this service host listens
	 * 
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the service types this host supports
	 * 
	 * @return a Set of <code>String</code> where each entry corresponds to a
	 *         service type
	 */
	public Set getServiceTypes() {
		return services;
	}

	/**
	 * Get the service types this host supports
	 * 
	 * @return a <code>String</code> containing a list of supported service
	 *         types delimited by '|'. An empty string if no service types are
	 *         supported
	 */
	public String getServiceTypeString() {
		// Values are joined in HashSet iteration order, so {"a","b"} may give "a|b" or "b|a". An
		// empty set gives "".
		String ret = "";
		if (!services.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Iterator i = services.iterator(); i.hasNext();) {
				sb.append(i.next());
				if (i.hasNext())
					sb.append("|");
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Reads a single password value and tries to decrypt it.
	 */
	protected String getPassword(String attrName, Attributes attrs)
			throws PEDException {
		try {
			String storedPassword;
			Attribute attr = attrs.get(attrName);
			if (attr == null) {
				throw new PEDException("Password attribute [" + attrName + "] is not set.");
			}
			storedPassword = (String) attr.get();
			try {
				// If decryption fails, the stored value is returned as read. This lets plain-text
				// passwords still work, and the failure is only logged as a warning.
				storedPassword = StringCipher.getInstance().decryptString(storedPassword);
			} catch (EncryptionException e) {
				if (log.logWarning())
					log.warning("Unable to decrypt password for PED host "
							+ getName() + ", it is likely stored in plain text");
			}
			return storedPassword;
		} catch (NamingException e) {
			throw new PEDException("Unable to read attributes for PED host "
					+ getName(), e);
		}
	}

	/**
	 * Parses the first value of the attribute as a decimal int. The value is not range checked, so
	 * "-1" or "70000" are accepted. A non-numeric value such as "23a" becomes a PEDException.
	 */
	protected int getPort(String attrName, Attributes attrs)
			throws PEDException {
		try {
			Attribute attr = attrs.get(attrName);
			if (attr == null) {
				throw new PEDException("Port attribute [" + attrName + "] is not set.");
			}
			return Integer.parseInt((String) attr.get());
		} catch (NumberFormatException e) {
			throw new PEDException("Invalid port (must be a number)", e);
		} catch (NamingException e) {
			throw new PEDException("Unable to read attributes for PED host "
					+ getName(), e);
		}
	}

	public String toString() {
		Class c = this.getClass();
		Package p = c.getPackage();
		// Drops the package prefix and its dot, so "net.cp.util.ped.PEDTelnetHost" becomes
		// "PEDTelnetHost". The password is never included, and services are shown only when the
		// set is non-empty.
		String cName = c.getName().substring(p.getName().length() + 1);
		StringBuffer sb = new StringBuffer(cName + " Details [name=");
		sb.append(name);
		sb.append(", host=");
		sb.append(host);
		if (!services.isEmpty()) {
			sb.append(", services=");
			for (Iterator i = services.iterator(); i.hasNext();) {
				sb.append(i.next());
				if (i.hasNext())
					sb.append("|");
			}
		}
		sb.append(", port=");
		sb.append(port);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Hashes the name only. This stays consistent with equals because equal hosts always share a
	 * name.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Identity is name plus port. The same entry read for the manager port and for the user port
	 * gives two unequal hosts.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PEDServiceHost)) {
			return false;
		}
		PEDServiceHost otherHost = (PEDServiceHost) obj;
		return (name.equals(otherHost.name) && port == otherHost.port);
	}

	/**
	 * Returns the Attributes given to the constructor, so subclasses can read further values from
	 * the same entry.
	 */
	protected Attributes getAttributes() {
		return attrs;
	}

}
