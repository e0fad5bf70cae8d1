package net.cp.util.ped;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A host reached over telnet. Its port and password come from either the manager or the user
 * attributes, chosen by the constructor arguments.
 */
public class PEDTelnetHost extends PEDServiceHost {

	/**
	 * LDAP Object class value for Telnet connection to the manager port
	 */
	static final String TELNET_OBJECT_CLASS = "CpPEDManagerTelnetConnection";
	static final String USER_TELNET_OBJECT_CLASS = "CpPEDUserTelnetConnection";
	/** LDAP attribute for manager telnet port value */
	static final String MANAGER_TELNET_PORT = "cpPEDManagerTelnetPort";
	/** LDAP attribute for manager telnet password value */
	static final String MANAGER_TELNET_PASSWORD = "cpPEDManagerTelnetPassword";
	/** LDAP attribute for user telnet port value */
	static final String USER_TELNET_PORT = "cpPEDUserTelnetPort";
	/** LDAP attribute for user telnet password value */
	static final String USER_TELNET_PASSWORD = "cpPEDUserTelnetPassword";
	/** LDAP attribute for version value */
	private static final String VERSION_ATTR_NAME = "cpVersion";
	/** The device version */
	private String version;

	/**
	 * Uses the manager telnet port and password attributes.
	 */
	PEDTelnetHost(Attributes attrs, PEDLog log) throws PEDException {
		super(attrs, PEDTelnetHost.MANAGER_TELNET_PASSWORD, PEDTelnetHost.MANAGER_TELNET_PORT, log);
		try {
			// Set the version
			Attribute versionAttr = attrs.get(PEDTelnetHost.VERSION_ATTR_NAME);
			// The version is optional. Without the attribute it stays null, and construction still
			// succeeds.
			if(versionAttr != null) {
				this.version = (String) versionAttr.get();
			}
		} catch (NamingException e) {
			throw new PEDException("Unable to read attributes for PED host "
					+ getName(), e);
		}
	}

	/**
	 * The caller names the password and port attributes, which is how getInstance selects the user
	 * or manager pair.
	 */
	PEDTelnetHost(Attributes attrs, String passwordAttr, String portAttr, PEDLog log) throws PEDException {
		super(attrs, passwordAttr, portAttr, log);
		try {
			// Set the version
			Attribute versionAttr = attrs.get(PEDTelnetHost.VERSION_ATTR_NAME);
			if(versionAttr != null) {
				this.version = (String) versionAttr.get();
			}
		} catch (NamingException e) {
			throw new PEDException("Unable to read attributes "+passwordAttr+" "+portAttr+" for PED host "
					+ getName(), e);
		}
	}

	/**
	 * The version of the device
	 * 
	 * @return the version or <code>null</code> if unknown
	 */
	public String getVersion() {
		return version;
	}

}
