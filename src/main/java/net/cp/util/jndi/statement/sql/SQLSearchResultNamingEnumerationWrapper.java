/*
 * Splits a flat list of row Hashtables into SearchResults, one group per next() call, all named dN
 * and each wrapping its rows with the same sQLDNEntry in an SQLAttributesWrapper. Each call takes
 * the first remaining row and collects every remaining row whose primary-key column values equal
 * it. Those rows are removed from a working copy, and hasMore() reports whether that copy still
 * has rows. If the entry has no primary key, the first call returns the whole original list as one
 * result and empties the copy.
 */
package net.cp.util.jndi.statement.sql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import net.cp.util.jndi.statement.NamingEnumerationWrapper;
import net.cp.util.log.Log;

/**
 * Used to create the correct list of search results.
 *
 */
public class
SQLSearchResultNamingEnumerationWrapper
extends
NamingEnumerationWrapper
{
	/* **************************************************************
	 * Private Class Fields
	************************************************************** */
	
	private static final Log log =
		Log.getInstance(SQLSearchResultNamingEnumerationWrapper.class);
	
	/* **************************************************************
	 * Protected Instance Fields
	************************************************************** */
	
	protected ArrayList listOfAttributes = null;
	/**
	 * Working copy that next() drains. It is a shallow ArrayList clone, so removing rows leaves
	 * listOfAttributes intact while both lists share the same row Hashtables.
	 */
	protected ArrayList cloneOfListOfAttributes = null;
	protected List primaryKey = null;
	protected String dN = null;
	protected SQLDNEntry sQLDNEntry = null;
	
	/* **************************************************************
	 * Constructor
	************************************************************** */
	
	public
	SQLSearchResultNamingEnumerationWrapper(
		ArrayList listOfAttributes,
		SQLDNEntry sQLDNEntry,
		String dN)
	{
		// All three arguments are required, and any null is rejected with IllegalArgumentException
		// before a field is set.
		if (listOfAttributes == null)
		{
			throw new IllegalArgumentException(
				"listOfAttributes cannot be null");
		}
		if (sQLDNEntry == null)
		{
			throw new IllegalArgumentException("sQLDNEntry cannot be null");
		}
		if (dN == null)
		{
			throw new IllegalArgumentException("dN cannot be null");
		}
		this.listOfAttributes = listOfAttributes;
		// Cloned once here and never refilled, so the enumeration can be walked only once.
		this.cloneOfListOfAttributes =
			(ArrayList)this.listOfAttributes.clone();
		this.sQLDNEntry = sQLDNEntry;
		this.dN = dN;
	}
	
	/* **************************************************************
	 * Extending from NamingEnumerationWrapper
	************************************************************** */
	
	public void
	close()
	throws
	NamingException
	{
		/*
		 * Do nothing
		 */
	}
	
	public boolean
	hasMore()
	throws
	NamingException
	{
		if (cloneOfListOfAttributes == null)
		{
			return false;
		}
		return 0 < cloneOfListOfAttributes.size();
	}
	
	public Object
	next()
	throws
	NamingException
	{
		try
		{
			// Read on every call, so the grouping follows whatever key the entry reports at that
			// moment.
			List primaryKey = sQLDNEntry.getPrimaryKey();
			if ((primaryKey == null) ||
			    (primaryKey.size() == 0))
			{
				// Clearing the copy makes hasMore() false, so a keyless entry yields exactly one
				// result built from the full original list.
				cloneOfListOfAttributes.clear();
				return new SearchResult(
					dN,
					null,
					new SQLAttributesWrapper(
						listOfAttributes,
						sQLDNEntry));
			}
			/*
			 * sort out which row has the same primary key part
			 */
			Object[] values = new Object[primaryKey.size()];
			// The first remaining row is the reference for this group; on an empty copy get(0)
			// throws, which is turned into a NamingException below.
			Hashtable ht = (Hashtable)cloneOfListOfAttributes.get(0);
			for (int i=0;i<values.length;i++)
			{
				// Reference values are taken in primary-key order; a key column missing from the
				// row gives null here.
				values[i] = ht.get(primaryKey.get(i));
			}
			/*
			 * now build structure just for this primary key
			 * and delete each row as it is added.
			 */
			ArrayList list = new ArrayList();
			list.add(ht);
			cloneOfListOfAttributes.remove(ht);
			for (int i=0;i<cloneOfListOfAttributes.size();i++)
			{
				ht = (Hashtable)cloneOfListOfAttributes.get(i);
				boolean isMatch = true;
				for (int j=0;j<values.length;j++)
				{
					// Example with key [id] and rows {id=1,mail=a}, {id=2}, {id=1,mail=b}: the
					// first call groups the two id=1 rows and the second call returns {id=2}.
					if (!ht.get(primaryKey.get(j)).equals(values[j]))
					{
						log.debug("is not a match");
						isMatch = false;
						break;
					}
					if (log.logDebug())
					{
						log.debug(
							"primaryKey match: "+
							primaryKey.get(j)+
							" : "+
							values[j]);
					}
				}
				if (isMatch)
				{
					if (log.logDebug())
					{
						log.debug("it was a match, adding and removing: "+ht);
					}
					list.add(ht);
					cloneOfListOfAttributes.remove(ht);
					// the next row has shifted into the current index
					i--;
				}
			}
			return new SearchResult(
				dN,
				null,
				new SQLAttributesWrapper(
					list,
					sQLDNEntry));
		}
		catch (IndexOutOfBoundsException e)
		{
			// Index errors, such as calling next() after the rows run out, are reported as a
			// NamingException carrying the original exception text.
			throw new NamingException(""+e);
		}
	}
}
