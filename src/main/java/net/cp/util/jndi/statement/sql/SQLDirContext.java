/*
 * Maps JNDI directory calls onto SQL statements, with each context holding a DN that relative
 * names are joined to. getAttributes, search and modifyAttributes build the absolute DN and call
 * execute. execute picks a DNEntry with dNMapping.findMatch and runs its statement through the
 * StatementExecutor as a read or a write. Both setDNMapping and setStatementExecutor must be
 * called before any operation, since execute uses both without null checks. lookup runs no
 * statement and only creates a child context sharing the same mapping and executor.
 */
package net.cp.util.jndi.statement.sql;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import net.cp.util.jndi.statement.DNEntry;
import net.cp.util.jndi.statement.DNMapping;
import net.cp.util.jndi.statement.DefaultDirContext;
import net.cp.util.jndi.statement.StatementExecutor;
import net.cp.util.log.Log;

/**
 * SQLDirContext is a JNDI Context for RDBMS.
 * An instance of this class holds a DN; relative names are resolved
 * against it.
 * <p>
 * SQLDirContext overrides the fuctions lookup, search, getAttributes
 * and modifyAttributes. Each finds the matching DNEntry in the DNMapping
 * and executes its statement with the StatementExecutor.
 */
public class SQLDirContext extends DefaultDirContext
{
	private static final Log log = Log.getInstance(SQLDirContext.class);

	private StatementExecutor statementExecutor;
	private DNMapping dNMapping = null;
	/**
	 * The empty string marks the root context, where createAbsoluteDN returns relative names
	 * unchanged. A null passed to the constructor keeps this default.
	 */
	private String dN = "";

	static final String NAME_NOT_FOUND_ERROR = "name not found: ";


	public SQLDirContext(String dN)
	{
		if (log.logDebug()) log.debug("creating new dN with: " + dN);
		if (dN != null) this.dN = dN;
	}

	public SQLDirContext()
	{
	}

	public void setDNMapping(DNMapping dNMapping)
	{
		log.debug("setDNMapping");
		this.dNMapping = dNMapping;
	}

	public List execute(String namingOperation, String currentDN, SearchControls searchControls) throws Exception
	{
		// Delegates with an empty filter, so the match rests on the operation and DN alone.
		return execute(namingOperation,currentDN,"",searchControls);
	}

	public List execute(String namingOperation, String currentDN, String currentFilter, SearchControls searchControls) throws Exception
	{
		if (log.logDebug()) log.debug("execute" + dNMapping);
		DNEntry dNEntry = dNMapping.findMatch(namingOperation,currentDN,currentFilter);
		// No matching entry is an IllegalArgumentException; the JNDI methods below turn it into a
		// NamingException.
		if (dNEntry==null) {
			if (log.logError()) log.error("no match found: type=" + namingOperation + ",dN=" + currentDN + ",filter=" + currentFilter + " does not match any entries");
			throw new IllegalArgumentException("type=" + namingOperation + ",dN=" + currentDN + ",filter=" + currentFilter + " does not match any entries");
		}
		log.debug("executing statement for found DNEntry");
		// createStatement fills parameters before the executor is called
		List parameters = new ArrayList();
		// Read entries return the executor's rows. A write always yields an empty list, whatever
		// the affected row count.
		if (dNEntry.isRead())
		{
			return statementExecutor.executeRead(dNEntry.createStatement(namingOperation,currentDN,currentFilter,parameters), parameters, searchControls);
		} else if (dNEntry.isWrite())
		{
			int rowsAffected = statementExecutor.executeWrite(dNEntry.createStatement(namingOperation,currentDN,currentFilter,parameters), parameters, searchControls);
			if (log.logDebug()) log.debug("rowsAffected by write: " + rowsAffected);
			return new ArrayList();
		} else {
			log.error("dNEntry is neither set as read or write");
			throw new Exception("dNEntry is neither set as read or write");
		}
	}

	public void setStatementExecutor(StatementExecutor statementExecutor)
	{
		this.statementExecutor = statementExecutor;
	}

	/**
	 * attrIds is ignored, so every attribute of the matched entry is available.
	 */
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		log.debug("a-getAttributes: " + name);
		return getAttributes(name);
	}

	public Object lookup(String name) throws NamingException {
		log.debug("lookup: " + name + " inside " + dN);
		// For example, lookup("cn=b") inside "ou=a" returns a context for "cn=b,ou=a", so later
		// calls on it resolve beneath that DN.
		SQLDirContext ctx = new SQLDirContext(createAbsoluteDN(name));
		ctx.setDNMapping(dNMapping);
		ctx.setStatementExecutor(statementExecutor);
		return ctx;
	}

	public String createAbsoluteDN(String relativeDN) {
		log.debug("createAbsoluteDN");
		// For example, dN "ou=a" with "cn=b" gives "cn=b,ou=a". A null or empty relativeDN gives
		// "ou=a", and at the root a null relativeDN gives "".
		if (dN.equals(""))
		{
			if (log.logDebug()) log.debug("1returning: " + relativeDN);
			return relativeDN == null ? "" : relativeDN;
		}
		if (relativeDN == null || relativeDN.equals(""))
		{
			if (log.logDebug()) log.debug("2returning: " + dN);
			return dN;
		}
		if (log.logDebug()) log.debug("3returning: " + relativeDN + "," + dN);
		return relativeDN + "," + dN;
	}

	public Attributes getAttributes(String name) throws NamingException {
		if (log.logDebug()) log.debug("b-getAttributes: " + name);
		List result = null;
		try
		{
			result = execute("getAttributes", createAbsoluteDN(name), null);
		} catch(Exception e)
		{
			if (log.logError()) log.error("Exception: " + e);
			throw new NamingException(e.toString());
		}

		// An empty result means no row matched the DN, which JNDI reports as
		// NameNotFoundException.
		if (result == null || result.size() == 0) {
			if (log.logDebug()) log.debug("name not found: " + name);
			throw new NameNotFoundException(NAME_NOT_FOUND_ERROR + name);
		}else {
			try {
				log.debug("returning SQLAttributesWrapper");
				// This repeats the lookup that execute made, with the same arguments, since the
				// null filter there became "". A mapped entry that is not an SQLDNEntry fails the
				// cast and surfaces as a NamingException.
				SQLDNEntry dNEntry =
					(SQLDNEntry) dNMapping.findMatch("getAttributes", createAbsoluteDN(name), "");
				return new SQLAttributesWrapper((ArrayList) result, dNEntry);
			} catch (Exception e) {
				if (log.logError()) log.error("Exception: " + e);
				throw new NamingException(e.toString());
			}
		}

	}

	public NamingEnumeration search(String name,String filter, SearchControls controls) throws NamingException {
		log.debug("search");
		try
		{
			// The result is not checked for emptiness here, so a search with no rows yields an
			// empty enumeration rather than an error.
			List result = execute("search", createAbsoluteDN(name), filter, controls);
			log.debug("returning SQLAttributesWrapper");
			SQLDNEntry dNEntry =
				(SQLDNEntry) dNMapping.findMatch("search", createAbsoluteDN(name), filter);
			return new SQLSearchResultNamingEnumerationWrapper((ArrayList) result, dNEntry, createAbsoluteDN(name));
		} catch(Exception e)
		{
			if (log.logError()) log.error("Exception: " + e);
			throw new NamingException(e.toString());
		}
	}


	public void modifyAttributes(String name, ModificationItem[] items) throws NamingException {
		log.debug("modifyAttributes");
		// A null or empty items array executes nothing and returns quietly.
		if (items == null) log.debug("arg1 is null");
		else if (items.length==0) log.debug("arg1 is of length 0");
		else
		try
		{
			// the modifications are passed to the statement as the filter
			String mods = "";
			// Each item's toString is appended with no separator, so two items A and B give the
			// filter "AB". That string selects the DNEntry and fills the statement.
			for(int i =0;i< items.length; i++) mods = mods + items[i];
			execute("modifyAttributes", createAbsoluteDN(name), mods, null);
		} catch(Exception e)
		{
			if (log.logError()) log.error("Exception: " + e);
			throw new NamingException(e.toString());
		}
	}

         public String getDN() { return dN; }

        /**
         * Package-private, so only classes in this package can reach the executor.
         */
        StatementExecutor getStatementExecutor(){ return statementExecutor; }

}
