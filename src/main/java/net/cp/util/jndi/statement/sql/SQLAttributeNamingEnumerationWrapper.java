/*
 * Exposes the attributes of one SQLAttributesWrapper as a NamingEnumeration. The keys of the
 * wrapper's first row are taken once, in the constructor. Each call to next passes the following
 * key to the wrapper's get, which builds the Attribute on first request and caches it.
 */
package net.cp.util.jndi.statement.sql;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;

import net.cp.util.jndi.statement.NamingEnumerationWrapper;
import net.cp.util.log.Log;

/**
 * SQLAttributeNamingEnumerationWrapper is responsible for traversing
 * all attributes belonging to an entry.
 */
public class SQLAttributeNamingEnumerationWrapper extends NamingEnumerationWrapper {
	private static final Log log = Log
			.getInstance(SQLAttributeNamingEnumerationWrapper.class);
	private SQLAttributesWrapper sQLAttributesWrapper = null;
	private Enumeration enumeration = null;

	public SQLAttributeNamingEnumerationWrapper(SQLAttributesWrapper sQLAttributesWrapper) {
		super();
		if (sQLAttributesWrapper == null) {
			log.error("sQLAttributesWrapper cannot be null");
			throw new IllegalArgumentException("sQLAttributesWrapper cannot be null");
		}

		this.sQLAttributesWrapper = sQLAttributesWrapper;

		ArrayList listOfAttributes = sQLAttributesWrapper.listOfAttributes;
		// Only the first row's keys are enumerated. An empty list leaves enumeration null, so
		// hasMore returns false.
		if (listOfAttributes != null && listOfAttributes.size()>0) {
			enumeration = ((Hashtable) listOfAttributes.get(0)).keys();
		}
	}

	public void close() throws NamingException {
	}

	public boolean hasMore() throws NamingException {
		if (enumeration == null)
		{
			return false;
		}
		return enumeration.hasMoreElements();
	}

	public Object next() throws NamingException {
		try {
			// Any failure becomes a NamingException carrying the original exception's text. This
			// includes calling next with no elements left or with a null enumeration.
			String key = (String)enumeration.nextElement();
			return sQLAttributesWrapper.get(key);
		} catch(Exception e) { throw new NamingException("error: " + e); }
	}
}
