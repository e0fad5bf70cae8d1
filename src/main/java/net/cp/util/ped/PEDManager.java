package net.cp.util.ped;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Encapsulates management of PED service hosts held in the locator.
 */
public abstract class PEDManager
{
	/**
	 * Every DN below is absolute and rooted at cn=cproot. The services and defaults DNs are built
	 * under this root.
	 */
	private static final String PED_ROOT_DN				= "cn=ped,cn=platform,cn=cproot";
	private static final String PED_SERVICES_DN			= "cn=services,cn=ped,cn=platform,cn=cproot";
	private static final String PED_DEFAULTS_DN			= "cn=default,cn=defaults,cn=ped,cn=platform,cn=cproot";
	private static final String PED_DEFAULT_SERVICE_OC	= "CpPEDDefaultService";
	private static final String PED_SERVICES_OC			= "CpPEDServices";
	private static final String PED_DEFAULT_SERVICE_ATTR	= "cpPEDPrimary";
	/**
	 * Holds one "serviceType=number" value per service type, stored on the services entry itself.
	 */
	private static final String PED_LAST_NUMBER_ALLOCATED = "cpPEDLastNumberAllocated";
	
	private PEDLog log;
	
	/**
	 * @param log Log file for writing info, warning & error messages
	 */
	protected PEDManager(PEDLog log)
	{
		// The log is scoped to the concrete subclass, so messages name the actual manager class.
		this.log = log.getPEDLog(this.getClass());
	}
	
	/**
	 * Retrieves a <code>Set</code> of hosts that provide any PED services.
	 * This does not check that the hosts are online.
	 * @see #getServiceHosts(String)
	 * 
	 * @return List of hosts
	 * @throws PEDException Failure to read the list of hosts from the locator
	 */
	public Set getServiceHosts() throws PEDException
	{
		// Uses the wildcard filter, so this lists every host with any service type.
		return getServiceHosts("*"); //$NON-NLS-1$
	}

	/**
	 * Retrieves a <code>Set</code> of hosts that provide a specific PED service.
	 * This does not check that the hosts are online.
	 * 
	 * @param type Type of PED service the returned hosts must support, or <code>"*"</code> for any service
	 * @return List of {@link PEDServiceHost}
	 * @throws PEDException Failure to read the list of hosts from the locator
	 */
	public Set getServiceHosts(String type) throws PEDException
	{
		DirContext ctx = getDirContext();
		SearchControls cons = new SearchControls();
		// The type is inserted into the filter as given. "*" matches any service type.
		String filter = "(cpPEDServiceType="+type+")"; //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			Set hosts = new HashSet();
			NamingEnumeration e = ctx.search(PED_SERVICES_DN, filter, cons);
			while(e.hasMore())
			{
				SearchResult result = (SearchResult)e.next();
				hosts.add(getServiceHost(result.getAttributes()));
			}
			return hosts;
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to list PED hosts", e);
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Retrieves a specific PED host. 
	 * @param name PED host name
	 * @return The service host information
	 * @throws PEDException Failure to read from the locator
	 */
	public PEDServiceHost getServiceHost(String name, int portType) throws PEDException
	{
		String dn = "cn="+name+","+PED_SERVICES_DN; //$NON-NLS-1$ //$NON-NLS-2$
		DirContext ctx = getDirContext();
		try
		{
			return PEDServiceHost.getInstance(ctx.getAttributes(dn), log,portType);
		} 
		catch (NameNotFoundException e) 
		{
			// A missing host is raised as its own exception type, so callers can tell it apart
			// from a read failure.
			throw new PEDEntryNotExistsException("No PED host ["+name+"] exists.", e);
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to lookup PED host ["+name+"]", e);
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Retrieves a PED host from the LDAP attribute set.
	 *   
	 * @param attrs PED host attributes
	 * @return PED host record
	 * @throws PEDException Dang, that's not a PED host
	 */
	protected PEDServiceHost getServiceHost(Attributes attrs) throws PEDException
	{
		// The manager port type is used whenever a caller does not give one.
		return PEDServiceHost.getInstance(attrs, log,PEDServiceHost.MANAGER_PORT);
	}

	/**
	 * Retrieves a PED host from the LDAP attribute set.
	 *   
	 * @param attrs PED host attributes
	 * @return PED host record
	 * @throws PEDException Dang, that's not a PED host
	 */
	protected PEDServiceHost getServiceHost(Attributes attrs,int portType) throws PEDException
	{
		return PEDServiceHost.getInstance(attrs, log,portType);
	}

	/**
	 * Retrieves a PED host.
	 *   
	 * @param name PED host name
	 * @return PED host record
	 * @throws PEDException Dang, that's not a PED host
	 */
	public PEDServiceHost getServiceHost(String name) throws PEDException
	{
		// Looks up by entry name with the manager port type.
		return getServiceHost(name,PEDServiceHost.MANAGER_PORT);
	}

	/**
	 * Retrieves a specific PED host. 
	 * @param host host name
	 * @param type PED service type
	 * @return The service host information
	 * @throws PEDException Failure to read from the locator
	 */
	public PEDServiceHost getServiceHost(String host, String type) throws PEDException
	{
		DirContext ctx = getDirContext();
		SearchControls cons = new SearchControls();
		String filter = "(&(cpPEDServiceType="+type+")("+"cpPEDHost"+"="+host+"))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try
		{
			NamingEnumeration e = ctx.search(PED_SERVICES_DN, filter, cons);
			// A missing match is reported as "no entry". When several entries match, only the
			// first result is used.
			if (!e.hasMore())
				throw new PEDEntryNotExistsException("Unable to find PED entry for service "+type+" on host "+host); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			SearchResult result = (SearchResult)e.next();
			return getServiceHost(result.getAttributes());
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to list PED hosts", e); //$NON-NLS-1$
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Retrieves a specific PED host. 
	 * @param host host name
	 * @param type PED service type
	 * @return The service host information
	 * @throws PEDException Failure to read from the locator
	 */
	public PEDServiceHost getServiceHost(String host, String type,int portType) throws PEDException
	{
		DirContext ctx = getDirContext();
		SearchControls cons = new SearchControls();
		String filter = "(&(cpPEDServiceType="+type+")("+"cpPEDHost"+"="+host+"))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try
		{
			NamingEnumeration e = ctx.search(PED_SERVICES_DN, filter, cons);
			if (!e.hasMore())
				throw new PEDEntryNotExistsException("Unable to find PED entry for service "+type+" on host "+host); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			SearchResult result = (SearchResult)e.next();
			return getServiceHost(result.getAttributes(),portType);
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to list PED hosts", e); //$NON-NLS-1$
		}
		finally
		{
			closeContext(ctx);
		}
	}

	/**
	 * Finds all default PED services
	 * @return Map of default PED hosts (<code>String</code> service name, <code>PEDServiceHost</code> PED host record) 
	 * @throws PEDException Dangit, failed to read from the locator
	 */
	public Map getDefaultServiceHosts() throws PEDException
	{
		DirContext ctx = getDirContext();
		try
		{
			// Inside the try, so that the connection is closed when the defaults tree fails too
			lookupOrCreatePEDDefaults(ctx);
			Map hosts = new HashMap();
			Attributes attrs = new BasicAttributes("objectClass",PED_DEFAULT_SERVICE_OC); //$NON-NLS-1$
			// This attribute-match search covers only the entries directly under the defaults DN.
			NamingEnumeration e = ctx.search(PED_DEFAULTS_DN, attrs);
			while(e.hasMore())
			{
				SearchResult result = (SearchResult)e.next();
				// Each map key is the cn of a default entry. The value is looked up by the host
				// name stored in cpPEDPrimary.
				hosts.put(result.getAttributes().get("cn").get(), //$NON-NLS-1$
						  getServiceHost((String)result.getAttributes().get(PED_DEFAULT_SERVICE_ATTR).get())); 
			}
			return hosts;
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to list PED hosts", e);
		}
		finally
		{
			closeContext(ctx);
		}
	}
	
	/**
	 * Finds a default PED service of the specified type.
	 * If no default PED host is set explicitly for this service, the first available 
	 * PED host will become the default and this is logged
	 * 
	 * @param type PED service type
	 * @return PED host record
	 * @throws PEDException Dangit, failed to read from the locator
	 */
	public PEDServiceHost getDefaultServiceHost(String type) throws PEDException
	{
		String dn = "cn="+type+","+PED_DEFAULTS_DN; //$NON-NLS-1$ //$NON-NLS-2$
		DirContext ctx = getDirContext();
		try
		{
			// Inside the try, so that the connection is closed when the defaults tree fails too
			lookupOrCreatePEDDefaults(ctx);
			// Only a missing default entry, reported by getAttributes as NameNotFoundException,
			// leads to the fallback below. A default that names a host which cannot be read fails
			// through getServiceHost as a PEDException.
			String host = (String) ctx.getAttributes(dn).get(PED_DEFAULT_SERVICE_ATTR).get(); 
			return getServiceHost(host);
		} 
		catch (NameNotFoundException e) 
		{
			Set hosts = getServiceHosts(type);
			if (!hosts.isEmpty())
			{
				// The hosts come from a HashSet, so which host becomes the default is not
				// determined by any order in the directory.
				PEDServiceHost host = (PEDServiceHost)hosts.iterator().next();
				// The chosen host is stored as the default, so later calls read it back instead of
				// choosing again.
				setDefaultServiceHost(host.getName(), type);
				if (log.logInformation())
					log.information("Set PED default host "+host.getName()+" for service "+type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return host;
			}
			throw new PEDEntryNotExistsException("No default PED entry for service ["+type+"]", e);
		} 
		catch (NamingException e) 
		{
			throw new PEDException("Unable to lookup PED default host ["+type+"]", e);
		}
		finally
		{
			closeContext(ctx);
		}
	}
	
	/**
	 * Finds a default PED service of the specified type.
	 * If no default PED host is set explicitly for this service, the first available 
	 * PED host will become the default and this is logged
	 * 
	 * @param type PED service type
	 * @return PED host record
	 * @throws PEDException Dangit, failed to read from the locator
	 */
	public PEDServiceHost getDefaultServiceHost(String type,int portType) throws PEDException
	{
		String dn = "cn="+type+","+PED_DEFAULTS_DN; //$NON-NLS-1$ //$NON-NLS-2$
		DirContext ctx = getDirContext();
		try
		{
			// Inside the try, so that the connection is closed when the defaults tree fails too
			lookupOrCreatePEDDefaults(ctx);
			String host = (String) ctx.getAttributes(dn).get(PED_DEFAULT_SERVICE_ATTR).get(); 
			return getServiceHost(host,portType);
		} 
		catch (NameNotFoundException e) 
		{
			Set hosts = getServiceHosts(type);
			if (!hosts.isEmpty())
			{
				// This host was built by getServiceHosts with the manager port type, so the default is read
				// again with the portType requested.
				PEDServiceHost host = (PEDServiceHost)hosts.iterator().next();
				setDefaultServiceHost(host.getName(), type);
				if (log.logInformation())
					log.information("Set PED default host "+host.getName()+" for service "+type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return getServiceHost(host.getName(), portType);
			}
			throw new PEDEntryNotExistsException("No default PED entry for service ["+type+"]", e);
		} 
		catch (NamingException e) 
		{
			throw new PEDException("Unable to lookup PED default host ["+type+"]", e);
		}
		finally
		{
			closeContext(ctx);
		}
	}
	
	/**
	 * Sets the default PED host for a specific service
	 * @param name PED instance name
	 * @param type PED service type
	 * @throws PEDException Dangit, failed to update the locator
	 */
	public void setDefaultServiceHost(String name, String type) throws PEDException
	{
		PEDServiceHost host = getServiceHost(name);
		// A host can only become the default for a service type it lists.
		if (!host.getServiceTypes().contains(type))
			throw new PEDException("PED host "+name+" does not support service "+type); //$NON-NLS-1$ //$NON-NLS-2$
		
		DirContext ctx = getDirContext();
		String dn = "cn="+type+","+PED_DEFAULTS_DN; //$NON-NLS-1$ //$NON-NLS-2$
		Attributes attrs = new BasicAttributes(PED_DEFAULT_SERVICE_ATTR, name);
		try
		{
			lookupOrCreatePEDDefaults(ctx);
			try
			{
				// Tries to update an existing default first. If the entry does not exist, it is
				// created with the same attribute plus its object class.
				ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
			}
			catch (NameNotFoundException e)
			{
				attrs.put("objectClass", PED_DEFAULT_SERVICE_OC); //$NON-NLS-1$
				ctx.createSubcontext(dn, attrs);
			}
		}
		catch (NamingException e) 
		{
			throw new PEDException("Unable to set default site "+name+" for service "+type, e);
		}
		finally
		{
			closeContext(ctx);
		}
	}
	
	/**
	 * Retrieves connection to the locator
	 * @return Locator connection, to be closed when finished
	 * @throws PEDException Failed to retrieve connection
	 * @see #closeContext(DirContext)
	 */
	protected abstract DirContext getDirContext() throws PEDException;

	/**
	 * Closes a locator connection
	 * @param ctx Connection to close
	 * @throws PEDException Failed to close connection
	 * @see #getDirContext
	 */
	private void closeContext(DirContext ctx) throws PEDException
	{
		// Accepts null. A close failure is raised as a PEDException, and when thrown from a
		// finally block it replaces any exception already in flight.
		try
		{
			if (ctx != null)
				ctx.close();
		}
		catch (NamingException e)
		{
			throw new PEDException("Unable to close locator connection", e);
		}
	}
	
	/**
	 * Ensures that the LDAP tree to hold default PED services exists
	 * @param ctx LDAP connection
	 * @throws PEDException Failed to read or create the defaults tree
	 */
	private void lookupOrCreatePEDDefaults(DirContext ctx) throws PEDException
	{
		// If it doesn't already exist
		try
		{
			DirContext pedCtx = (DirContext) ctx.lookup(PED_ROOT_DN);
			try
			{
				//	look for the defaults DN
				DirContext defaultsCtx = (DirContext) pedCtx.lookup("cn=defaults"); //$NON-NLS-1$
				try
				{
					//	look for the default site DN
					DirContext defaultCtx = (DirContext) defaultsCtx.lookup("cn=default"); //$NON-NLS-1$
					// Looked-up and created contexts are closed at once, because only their
					// existence matters here.
					closeContext(defaultCtx);
				}
				catch (NameNotFoundException e) 
				{
					Attributes attrs = new BasicAttributes("objectClass", "CpPEDSiteDefaults"); //$NON-NLS-1$ //$NON-NLS-2$
					DirContext defaultCtx = defaultsCtx.createSubcontext("cn=default", attrs); //$NON-NLS-1$
					closeContext(defaultCtx);
				} 
				catch (NamingException e) 
				{
					throw new PEDException("Unable to lookup PED defaults site", e);
				}
				finally
				{
					closeContext(defaultsCtx);
				}
			}
			catch (NameNotFoundException e) 
			{
				try
				{
					//	create the defaults DN
					Attributes attrs = new BasicAttributes("objectClass", "CpPEDDefaultServices"); //$NON-NLS-1$ //$NON-NLS-2$
					DirContext defaultsCtx = pedCtx.createSubcontext("cn=defaults", attrs); //$NON-NLS-1$
					try
					{
						//	create the default site DN
						attrs = new BasicAttributes("objectClass", "CpPEDSiteDefaults"); //$NON-NLS-1$ //$NON-NLS-2$
						DirContext defaultCtx = defaultsCtx.createSubcontext("cn=default", attrs); //$NON-NLS-1$
						closeContext(defaultCtx);
					}
					catch (NamingException e1)
					{
						throw new PEDException("Unable to create PED default site", e1);
					}
					finally
					{
						closeContext(defaultsCtx);
					}
				}
				catch (NamingException e2) 
				{
					throw new PEDException("Unable to create PED defaults site", e2);
				}
			} 
			catch (NamingException e) 
			{
				throw new PEDException("Unable to lookup PED defaults", e);
			}
			finally
			{
				closeContext(pedCtx);
			}
		} 
		catch (NamingException e) 
		{
			throw new PEDException("Unable to find PED tree", e);
		}
	}
	

	/**
	 * Gets the LdapValue of the CpPEDLastNumberAllocated Attribute for a particular service
	 * 
	 * @param  serviceType the service type
	 * @return int the last number allocated for that service type
	 * @exception PEDException mask actual implementation exception  
	 */
	private int getPEDLastNumberAllocated(String serviceType) throws PEDException
	{
	    // Stays 0 when the attribute or the services entry is absent, or when no value matches.
	    // Callers treat 0 as "no value recorded yet".
	    int ret = 0;
		try
		{
			DirContext pedCtx = this.getDirContext();
			try
			{
				Attribute attr = pedCtx.getAttributes(PED_SERVICES_DN).get(PED_LAST_NUMBER_ALLOCATED);
				if (attr != null)
				{
				    NamingEnumeration e = attr.getAll();
					while (e.hasMore())
					{
					    String pedApp = (String)e.next();
					    // A value counts for this service when it starts with the service type
					    // followed by '='. The number after the first '=' is parsed, so "EDMS=3"
					    // gives 3. If several values match, the last one read wins.
					    if (pedApp.startsWith(serviceType + "="))
					    {
					        ret = Integer.parseInt(pedApp.substring(pedApp.indexOf('=')+1));
					    }
					}
				}
			}
			catch (NameNotFoundException e)
			{
			    // No services entry yet: 0 is returned. Other directory errors are raised.
			    if (log.logInformation())
			        log.information("No "+PED_LAST_NUMBER_ALLOCATED+" value for "+serviceType); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (NamingException e)
			{
			    throw new PEDException("Unable to read "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			finally
			{
				closeContext(pedCtx);
			}
		}
		catch (PEDException e)
		{
	        throw new PEDException("Unable to read "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return ret;
	}

	/**
	 * sets the LdapValue of the CpPEDLastNumberAllocated Attribute for a particular service
	 * 
	 * @param  serviceType the service type
	 * @param pedNum the number to record for that service type
	 * @exception PEDException mask actual implementation exception  
	 */
	private void setPEDLastNumberAllocated(String serviceType, int pedNum) throws PEDException
	{
	    int lastNumAllocated = 0;
	    try
	    {
	        lastNumAllocated = this.getPEDLastNumberAllocated(serviceType);
	    }
		catch (PEDException e)
		{
	        throw new PEDException("Unable to read "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	    
		DirContext pedCtx = null;
		try
		{
		    pedCtx = this.getDirContext();
			Attribute attr = pedCtx.getAttributes(PED_SERVICES_DN).get(PED_LAST_NUMBER_ALLOCATED);
			Attributes attrs = new BasicAttributes(true);
		    Attribute pedLastNum = new BasicAttribute(PED_LAST_NUMBER_ALLOCATED);
		    String newNumAllocated = serviceType + "=" + pedNum; //$NON-NLS-1$
			// Rebuilds the whole multi-valued attribute, because REPLACE_ATTRIBUTE overwrites
			// every value. Values for other services are copied across unchanged. With
			// {"EDMS=1","LDI=2"} and LDI set to 3, the result is {"EDMS=1","LDI=3"}.
			if (attr != null)
			{
			    NamingEnumeration e = attr.getAll();
				while (e.hasMore()) 
				{
				    String pedApp = (String)e.next();
				    if (pedApp.startsWith(serviceType + "="))
				    {
				        pedLastNum.add(newNumAllocated);
				    }
				    else
			        {
			            pedLastNum.add(pedApp);
			        }
				}
			}
			// service not part of list, add the new service with number allocated
			if (lastNumAllocated == 0)
			{
			    pedLastNum.add(newNumAllocated);
			}
			    
			attrs.put(pedLastNum);
			try
			{
			    pedCtx.modifyAttributes(PED_SERVICES_DN,
										DirContext.REPLACE_ATTRIBUTE,
										attrs);
			}
			catch (NameNotFoundException e)
			{
				// The services entry does not exist yet, so it is created with this counter as its
				// first attribute.
				attrs.put("objectClass", PED_SERVICES_OC); //$NON-NLS-1$
				attrs.put("cn","services"); //$NON-NLS-1$ //$NON-NLS-2$
				pedCtx.createSubcontext(PED_SERVICES_DN, attrs);
			}
			finally
			{
				closeContext(pedCtx);
			}				
		}
		catch (NamingException e)
		{
		    // A counter that was not stored is raised, so the caller does not number from it.
		    closeContext(pedCtx);
		    throw new PEDException("Unable to write "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType, e); //$NON-NLS-1$ //$NON-NLS-2$
		}			
	}	

	/**
	* Create a new PED entry in the Directory.
	* We Load the Directory under cn=services,cn=ped,cn=platform,cn=cproot.
	* For each Entry we will have: 
	* objectClass: CpPEDApplicationService
	* objectClass: CpPEDHTTPConnection
	* objectClass: CpPEDManagerTelnetConnection
	* cpPEDHost=&lt;host&gt;
	* cpPEDServiceType=&lt;service type&gt;
	* cpPEDManagerTelnetPort=&lt;telnet port&gt;
	* cpPEDManagerTelnetPassword=&lt;password&gt;
	* cpPEDHTTPPort=&lt;HTTP port&gt;
	* 
	* We calculate the pedservicehost the Entry is going to be called (name).
	* The PED Entries are incremented using the last number allocated attribute. This is to avoid
	* reallocating PED hosts that already exist. For instance if service ldi1 has been uninstalled
	* and there is only an ldi2 available we will create ldi3 if we create another.
	* If the last number allocated value is corrupted we could potentially try and create a
	* duplicate of an already existing PED host. This fails with a NamingException.
	* 
	* We will need to create cpPEDLastNumberAllocated=&lt;serviceType&gt;=&lt;number&gt; e.g. cpPEDLastNumberAllocated=EDMS=1
	* for each new PED entry we will increment this value to avoid reallocation.
	* 
	* We validate each entry to make sure that host and port do not duplicate another PED
	* service of the same type currently in the locator.
	*   
	* @param  serviceType PED service type
	* @param  pedHost host for new PED entry
	* @param  pedTelnetPort manager telnet port
	* @param  pedTelnetPassword manager telnet password
	* @param  pedHTTPPort HTTP port
	* @exception PEDException mask actual implementation exception  
	*/
	public void createPEDentry(String serviceType, String pedHost, String pedTelnetPort, 
							   String pedTelnetPassword, String pedHTTPPort) throws PEDException
	{
		// Check if the host and port combination is duplicate
		if (isDuplicate(serviceType, null/*name*/, pedHost, pedTelnetPort))
			throw new PEDException("Unable to add PED Entry as host and port are duplicates of another PED Entry"); //$NON-NLS-1$
		
		int lastNumAllocated = 0; 
		// This connection is used only for the lookup below. The counter is read over its own
		// connection.
		DirContext ctx = getDirContext();
		
		// Get the last number allocated for this PED service type.
		try
		{
		    lastNumAllocated = this.getPEDLastNumberAllocated(serviceType);
		}
		catch (PEDException e)
		{
			closeContext(ctx);
			throw new PEDException("Unable to read "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	    
		// The new entry is numbered one past the stored counter. With a last number of 2 for
		// "ldi", the entry is named "ldi3".
		lastNumAllocated++;
		String pedServiceHost = serviceType + lastNumAllocated;
		String pedName = "cn="+pedServiceHost; //$NON-NLS-1$

		try
		{
		    // The new entry is created relative to the services context, so pedName carries only
		    // its own cn.
		    DirContext servicesCtx = (DirContext) ctx.lookup(PED_SERVICES_DN);
			try
			{
				Attributes attrs = new BasicAttributes(true);
				Attribute objClass = new BasicAttribute("objectClass");
				objClass.add("CpPEDApplicationService");
				objClass.add("CpPEDManagerTelnetConnection");
				objClass.add("CpPEDHTTPConnection");
				Attribute cpPEDHost = new BasicAttribute("cpPEDHost");
				cpPEDHost.add(pedHost);
				Attribute cpPEDServiceType = new BasicAttribute("cpPEDServiceType");
				cpPEDServiceType.add(serviceType);
				Attribute cpPEDManagerTelnetPort = new BasicAttribute("cpPEDManagerTelnetPort");
				cpPEDManagerTelnetPort.add(pedTelnetPort);
				Attribute cpPEDManagerTelnetPassword = new BasicAttribute("cpPEDManagerTelnetPassword");
				cpPEDManagerTelnetPassword.add(pedTelnetPassword);
				Attribute cpPEDHTTPPort = new BasicAttribute("cpPEDHTTPPort");
				cpPEDHTTPPort.add(pedHTTPPort);
				attrs.put(objClass);
				attrs.put(cpPEDHost);
				attrs.put(cpPEDServiceType);
				attrs.put(cpPEDManagerTelnetPort);
				attrs.put(cpPEDManagerTelnetPassword);
				attrs.put(cpPEDHTTPPort);
				DirContext pedCtx = servicesCtx.createSubcontext(pedName, attrs);
				closeContext(pedCtx);
			}
			catch (NamingException e)
			{
	            throw new PEDException("Unable to add PED entry for "+serviceType + " " + e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			finally
			{
				closeContext(servicesCtx);
			}
		}
		catch(NamingException e)
		{
			throw new PEDException("Unable to find services dn",e); //$NON-NLS-1$
		}
		finally
		{
			closeContext(ctx);
		}

		try
		{
			// The counter is written only after the entry has been created. A failed creation
			// leaves it unchanged, so the same number is tried again next time.
			setPEDLastNumberAllocated(serviceType, lastNumAllocated);
		}
		catch (PEDException e)
		{
	        throw new PEDException("Unable to write "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	    	    
	}
	
	/**
	* Modify an existing PED entry in the Directory.
	* We validate each entry to make sure that it does not alter another PED
	* service of the same type currently in the locator. If anything is altered
	* we force the update to the entry.
	* 	   
	* @param  pedName name of PED entry eg LDI2
	* @param  pedHost new PED host for this entry
	* @param  pedTelnetPort manager telnet port
	* @param  pedTelnetPassword manager telnet password
	* @param  pedHTTPPort HTTP port
	* @exception PEDException mask actual implementation exception  
	*/
	public void modifyPEDentry(String pedName,String pedHost, String pedTelnetPort,
							   String pedTelnetPassword, String pedHTTPPort) throws PEDException
	{
		PEDServiceHost oldHost = getServiceHost(pedName);
		// Host, telnet port, password and HTTP port are compared case-insensitively. When all four
		// match the stored entry, nothing is written.
		if (pedHost.equalsIgnoreCase(oldHost.getHost()) &&
		    pedTelnetPort.equalsIgnoreCase(Integer.toString(oldHost.getPort())) &&
		    pedTelnetPassword.equalsIgnoreCase(oldHost.getPassword()) &&
		    oldHost instanceof PEDTelnetHTTPHost &&
		    pedHTTPPort.equalsIgnoreCase(Integer.toString(((PEDTelnetHTTPHost) oldHost).getHTTPPort())))
		{
			return;
		}
	
		String type = oldHost.getServiceTypeString();

		// Check if the host and port combination is duplicate
		if (isDuplicate(type, pedName, pedHost, pedTelnetPort))
			throw new PEDException("Unable to modify "+pedName+" to duplicate of another PED Entry"); //$NON-NLS-1$ //$NON-NLS-2$
		DirContext ctx = getDirContext();

		ModificationItem[] mods = new ModificationItem[4];		
		mods[0]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									  new BasicAttribute("cpPEDHost", pedHost));
		mods[1]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									  new BasicAttribute("cpPEDManagerTelnetPort", pedTelnetPort));
		mods[2]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									  new BasicAttribute("cpPEDManagerTelnetPassword", pedTelnetPassword));
		mods[3]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									  new BasicAttribute("cpPEDHTTPPort", pedHTTPPort));
		
		try
		{
			String cn = "cn="+pedName+","+PED_SERVICES_DN; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			ctx.modifyAttributes(cn, mods);
		}
		catch (NamingException e)
		{
			throw new PEDException("Unable to modify PED entry  "+pedName + " " + e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally
		{
			closeContext(ctx);
		}
	}
	
	/**
	* Delete an existing PED entry in the Directory.
	* After the entry is removed, the last number allocated attribute is set to the
	* highest number still in use for that service type, as number allocation
	* relies on this value.
	* 
	* @param  pedName name of PED entry eg LDI2
	* @exception PEDException mask actual implementation exception  
	*/
	public void deletePEDentry(String pedName) throws PEDException
	{
		int highestNumAllocated = 0; // highest number allocated after the entry has been deleted
		String cn = "cn="+pedName+","+PED_SERVICES_DN;

		DirContext ctx = getDirContext();
		
		String serviceType;
		try
		{
			// The service type must be read before the entry is destroyed, because it cannot be
			// read afterwards.
			serviceType = (String) ctx.getAttributes(cn).get("cpPEDServiceType").get(); 
		}
		catch (NamingException e)
		{
			closeContext(ctx);
			throw new PEDException("Unable to read service type for "+pedName+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		try
		{
			closeContext((DirContext) ctx.lookup(cn));
			ctx.destroySubcontext(cn);
		}
		catch (NamingException e)
		{
			throw new PEDException("Unable to delete PED entry  "+pedName + " " + e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally
		{
			closeContext(ctx);
		}

		try
		{	
			// Rescans the remaining hosts of this type for the highest numeric suffix. With ldi2
			// and ldi5 left, the counter becomes 5. With none left, it becomes 0 and the next
			// entry is numbered 1.
			Set hosts = getServiceHosts(serviceType);
			Iterator i = hosts.iterator();
			while (i.hasNext())
			{
				PEDServiceHost currentHost = (PEDServiceHost) i.next();
				
				// get the highest number allocated
				String entryName = currentHost.getName();
				int entryNumber = 0;
				try
				{
					// The suffix is whatever follows the service type in the entry name. A name
					// with no numeric suffix counts as 0 and cannot raise the maximum.
					entryNumber = Integer.parseInt(entryName.substring(serviceType.length()));
				}
				catch (NumberFormatException n) {
				} 

				if (entryNumber > highestNumAllocated)
				{
					highestNumAllocated = entryNumber;
				}
			}
		}
		catch (PEDException e)
		{
			throw new PEDException("Unable to list PED entries "+e.getMessage(),e); //$NON-NLS-1$
		}
		
		// record the highest number still allocated for this service type
		try
		{
			// This can lower the counter. Deleting ldi3 while ldi2 remains sets it to 2, so the
			// next entry created is ldi3 again.
			setPEDLastNumberAllocated(serviceType, highestNumAllocated);
		}
		catch (PEDException e)
		{
		    throw new PEDException("Unable to write "+PED_LAST_NUMBER_ALLOCATED+" for "+serviceType+" "+e.getMessage(),e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	    	    		
	}
	
	/**
	 * Checks for duplicate PED services on the same host and port. If a pedName is present it will
	 * return false if the host and port only match the service with that name.
	 * If host and port match another PED Host of the same type, it will return true 
	 * @param pedType PED service type
	 * @param pedName name of PED to exclude from the check, or null
	 * @param pedHost host to check
	 * @param pedPort port to check
	 * @return true for a duplicate false otherwise
	 * @throws PEDException Failure to read the list of hosts from the locator
	 */
	private boolean isDuplicate(String pedType, String pedName, String pedHost, String pedPort) throws PEDException
	{
		Set hosts = getServiceHosts(pedType);
		Iterator i = hosts.iterator();
		while (i.hasNext())
		{
			PEDServiceHost svcHost = (PEDServiceHost)i.next();
			// The port is compared with the decimal form of the stored int port, so "080" does not
			// match 80. Host names match regardless of case.
			if (pedHost.equalsIgnoreCase(svcHost.getHost()) 
			&&  pedPort.equalsIgnoreCase(Integer.toString(svcHost.getPort())))
			{
				// With a name given, a match is a duplicate only if it belongs to a different
				// entry. With a null name, any match is a duplicate.
				if (pedName != null)
				{
					if (!pedName.equalsIgnoreCase(svcHost.getName()))
						return true;
				}
				else
					return true;
			}
		}
		return false;
	}
}
