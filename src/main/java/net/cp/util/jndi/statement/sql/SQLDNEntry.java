package net.cp.util.jndi.statement.sql;

import java.util.ArrayList;
import java.util.List;

import net.cp.util.jndi.statement.Constants;
import net.cp.util.jndi.statement.SimpleReplaceDNEntry;

/**
 * SQLDNEntry is an entry specifcally used in a SQLDirContext.
 * It holds an optional primary key, kept as a copy of the
 * given list.
 */
public class SQLDNEntry extends SimpleReplaceDNEntry implements Constants
{
	/**
	 * UPDATE_KEYWORD is the keyword of an update statement
	 */
	private static final String UPDATE_KEYWORD  = "UPDATE";
	/**
	 * SELECT_KEYWORD is the keyword of a select statement
	 */
	private static final String SELECT_KEYWORD  = "SELECT";

	private List primaryKey = null;

	public SQLDNEntry(String statementWithVars, String namingOperation,
			String dNWithVars, String filterWithVars,
			List primaryKey,
			List multiValuedAttributes) {
		super(statementWithVars,namingOperation,dNWithVars,filterWithVars,null,multiValuedAttributes);
		if (primaryKey!=null)
		{
			this.primaryKey = new ArrayList();
			this.primaryKey.addAll(primaryKey);
		}
	}

	public List getPrimaryKey()
	{
		return primaryKey;
	}

}
