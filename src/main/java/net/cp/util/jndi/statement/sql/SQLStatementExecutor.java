/*
 * Runs parameterized SQL through a pooled commons-dbcp BasicDataSource built from a JNDI-style
 * environment Hashtable. init() must run first: it checks the URL, user and password, adds a
 * default driver, reads optional pool sizes, builds the pool and sets the flag. Until then, and
 * after shutdown(), both execute methods throw SQLException. Each execute call borrows a
 * connection, binds parameters by position, runs the statement and closes its resources in
 * finally. As its own ResultSetHandler it turns each result row into one or more Hashtables keyed
 * by column label, splitting a row when a label repeats.
 */
package net.cp.util.jndi.statement.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.sql.DataSource;

import net.cp.util.jndi.statement.StatementExecutor;
import net.cp.util.log.Log;

import org.apache.commons.dbcp.BasicDataSource;

public class
SQLStatementExecutor
implements
StatementExecutor,
ResultSetHandler
{
	/* **************************************************************
	 * Puplic Static Fields
	************************************************************** */
	
	public static final String SQL_DEFAULT_DRIVER = "com.mysql.jdbc.Driver";
	
	public static final String SQL_URL = "java.naming.provider.url";
	
	public static final String SQL_URL_PARAMETERS =
		"java.naming.provider.url.parameters";
	
	public static final String SQL_USERNAME = "java.naming.security.principal";
	
	public static final String SQL_PASSWORD =
		"java.naming.security.credentials";
	
	public static final String SQL_DRIVER = "java.sql.driver";
	
	/**
	 * @see org.apache.commons.dbcp.BasicDataSource#setMaxActive(int)
	 */
	public static final String SQL_MAXACTIVE = "java.sql.datasource.maxactive";
	/**
	 * Pool defaults; init() replaces each one only when its environment value parses as an int.
	 */
	private int maxActive = 8;
	
	/**
	 * @see org.apache.commons.dbcp.BasicDataSource#setMaxWait(long)
	 */
	public static final String SQL_MAXWAIT = "java.sql.datasource.maxwait";
	
	/**
	 * @see org.apache.commons.dbcp.BasicDataSource#setMinIdle(int)
	 */
	public static final String SQL_MINIDLE = "java.sql.datasource.minidle";
	private int minIdle = 4;
	
	/**
	 * @see org.apache.commons.dbcp.BasicDataSource#setInitialSize(int)
	 */
	public static final String SQL_INITIALSIZE =
		"java.sql.datasource.initialsize";
	
	public static final String ERROR_INIT_WAS_NOT_CALLED =
		"init was not called to setup database connections";
	
	private int initialSize = 4;
	private BasicDataSource dataSource = null;
	/**
	 * The caller's table itself is kept and changed in place: init() adds the default driver to
	 * it.
	 */
	private Hashtable env = null;
	private static final Log log =
		Log.getInstance(SQLStatementExecutor.class);
	/**
	 * Guards both execute methods; set last in init() and cleared by shutdown().
	 */
	private boolean initWasCalled = false;
	
	/* **************************************************************
	 * Public Methods
	************************************************************** */
	
	/**
	 * is responsible for closing the statement connection
	 */
	public int
	executeWrite(String statement, List parameters, SearchControls searchControls)
	throws
	SQLException
	{
		log.debug("executeUpdate");
		if (initWasCalled)
		{
			Connection conn = null;
			PreparedStatement stmt = null;
			try
			{
				conn = getConnection();
				stmt = conn.prepareStatement(statement);
				// JDBC parameters are 1-based, so list element i binds to placeholder i+1;
				// parameters must be non-null, even when the statement has no placeholders.
				for (int i=0;i<parameters.size();i++)
				{
					stmt.setObject(i+1, parameters.get(i));
				}
				// Returns the driver's update count, meaning rows affected.
				return stmt.executeUpdate();
			}
			catch (SQLException e)
			{
				if (log.logError())
				{
					log.error("error executing: "+statement+" "+e);
				}
				// The failure is rethrown as a new SQLException whose message holds the statement
				// text and the original exception's text.
				throw new SQLException(
					"error executing: "+statement+" "+e);
			}
			finally
			{
				// Close failures are only logged, so they neither hide the returned count nor
				// replace an exception already thrown.
				try
				{
					if (stmt!=null)
					{
						stmt.close();
					}
					if (conn!=null)
					{
						conn.close();
					}
				}
				catch (SQLException e)
				{
					log.error(
						"error closing resources: for statement "+
						statement+" "+e);
				}
			}
		}
		else
		{
			log.debug(ERROR_INIT_WAS_NOT_CALLED);
			throw new SQLException(ERROR_INIT_WAS_NOT_CALLED);
		}
	}
	
	/* **************************************************************
	 * Implementing ResultSetHandler
	************************************************************** */
	
	public List
	handleResultSet(ResultSet rs)
	throws
	SQLException
	{
		ArrayList list = new ArrayList();
		ResultSetMetaData metadata = rs.getMetaData();
		log.debug(
			"metadata.getColumnCount(): "+
			(metadata==null?
				null:
				String.valueOf(metadata.getColumnCount())));
		while (rs.next())
		{
			// Each database row starts as one Hashtable; duplicateRow may add copies of it to
			// duplicatedRows.
			Hashtable row = new Hashtable();
			ArrayList duplicatedRows = new ArrayList();
			duplicatedRows.add(row);
			for (int i=0;i<metadata.getColumnCount();i++)
			{
				String columnLabel = metadata.getColumnLabel(i+1);
				Object columnValue = rs.getObject(i+1);
				// Null column values are skipped, so a null column is absent from the row rather
				// than stored, which a Hashtable would refuse anyway.
				if (columnValue != null)
				{
					duplicateRow(columnLabel, columnValue, duplicatedRows);
				}
			}
			// Every variant produced for this database row is appended, in creation order.
			for (int i=0;i<duplicatedRows.size();i++)
			{
				list.add(duplicatedRows.get(i));
			}
		}
		return list;
	}
	
	/* **************************************************************
	 * Public Non-API Methods - not part of interface
	************************************************************** */
	
	/**
	 * is responsible for closing the statement connection
	 */
	public List
	executeRead(String statement, List parameters, SearchControls searchControls, ResultSetHandler resultSetHandler)
	throws
	SQLException
	{
		log.debug("executeQuery");
		if (initWasCalled)
		{
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				conn = getConnection();
				stmt = conn.prepareStatement(statement);
				for (int i=0;i<parameters.size();i++)
				{
					stmt.setObject(i+1, parameters.get(i));
				}
				if (searchControls != null)
				{
					// 0 is no limit for both; the time limit is in milliseconds, the timeout in seconds
					stmt.setMaxRows((int)searchControls.getCountLimit());
					// Seconds are rounded up, for example 1500 ms gives (1500+999)/1000 = 2 s, and
					// 0 stays 0.
					stmt.setQueryTimeout((searchControls.getTimeLimit()+999)/1000);
				}
				rs = stmt.executeQuery();
				// The handler runs while the result set is open and must copy out what it needs,
				// because the finally block closes it.
				List list = resultSetHandler.handleResultSet(rs);
				if (log.logDebug())
				{
					log.debug("returning list: "+list);
				}
				return list;
			}
			catch (SQLException e)
			{
				if (log.logError())
				{
					log.error("error executing: "+statement+" "+e);
				}
				throw new SQLException(
					"error executing: "+statement+" "+e);
			}
			finally
			{
				try
				{
					if (rs!=null)
					{
						rs.close();
					}
					if (stmt!=null)
					{
						stmt.close();
					}
					if (conn!=null)
					{
						conn.close();
					}
				}
				catch (SQLException e)
				{
					log.error(
						"error closing resources: for statement "+
						statement+" "+e);
				}
			}
		}
		else
		{
			log.debug(ERROR_INIT_WAS_NOT_CALLED);
			throw new SQLException(ERROR_INIT_WAS_NOT_CALLED);
		}
	}
	
	/**
	 * is responsible for closing the statement connection
	 */
	public List
	executeRead(String statement, List parameters, SearchControls searchControls)
	throws
	SQLException
	{
		// Uses this executor's own handleResultSet to build the row Hashtables.
		return executeRead(statement, parameters, searchControls, this);
	}
	
	/* **************************************************************
	 * Protected Non-API Methods - not part of interface
	************************************************************** */
	
	protected static void
	duplicateRow(String label, Object value, ArrayList rows)
	{
		if (log.logDebug())
		{
			log.debug("duplicateRow: "+label+"="+value);
		}
		boolean wasDuplicated = false;
		// Puts the value into every row that lacks the label, and clones only the first row that
		// already has it. Example: columns mail=x, mail=y, cn=c give {mail=x,cn=c} and
		// {mail=y,cn=c}. A later mail=z clones the first row again, giving a third row.
		for (int i=0;i<rows.size();i++)
		{
			Hashtable row = (Hashtable)rows.get(i);
			if (row != null)
			{
				if (row.containsKey(label))
				{
					if (!wasDuplicated)
					{
						Hashtable newRow = (Hashtable)row.clone();
						newRow.put(label, value);
						rows.add(newRow);
						wasDuplicated = true;
					}
				}
				else
				{
					row.put(label, value);
				}
			}
		}
	}
	
	/* **************************************************************
	 * Constructor(s)
	************************************************************** */
	
	public
	SQLStatementExecutor()
	{
	}
	
	public void
	init(Hashtable env)
	{
		this.env = env;
		log.debug("init");
		// Only the presence of the keys is checked, not their values.
		if ((!env.containsKey(SQL_URL)) ||
		    (!env.containsKey(SQL_USERNAME)) ||
		    (!env.containsKey(SQL_PASSWORD)))
		{
			// never expose the password itself, only whether it is set
			Object maskedPassword =
				(env.get(SQL_PASSWORD)==null?null:"****");
			log.error(
				SQL_URL+","+
				SQL_USERNAME+","+
				SQL_PASSWORD+
				" must all be set (="+
				env.get(SQL_URL)+","+
				env.get(SQL_USERNAME)+","+
				maskedPassword+")");
			throw new IllegalArgumentException(
				SQL_URL+","+
				SQL_USERNAME+","+
				SQL_PASSWORD+
				" must all be set (="+
				env.get(SQL_URL)+","+
				env.get(SQL_USERNAME)+","+
				maskedPassword+")");
		}
		// The default driver is written into the caller's environment, so it stays visible there
		// after init().
		if (!env.containsKey(SQL_DRIVER))
		{
			env.put(SQL_DRIVER, SQL_DEFAULT_DRIVER);
			log.debug("using default sql driver");
		}
		if (log.logDebug())
		{
			log.debug("using sql driver: "+env.get(SQL_DRIVER));
			log.debug("Setting up data source.");
		}
		try
		{
			// A missing key makes parseInt(null) throw NumberFormatException, which keeps the
			// default value.
			initialSize = Integer.parseInt(
				(String)env.get(SQL_INITIALSIZE));
			log.debug("set initialSize");
		}
		catch (NumberFormatException e)
		{
			if (log.logDebug())
			{
				log.debug("using default value for initialSize: "+
					e.toString());
			}
		}
		try
		{
			maxActive = Integer.parseInt((String)env.get(SQL_MAXACTIVE));
			log.debug("set maxActive");
		}
		catch (NumberFormatException e)
		{
			if (log.logDebug())
			{
				log.debug("using default value for maxActive: "+
					e.toString());
			}
		}
		try
		{
			minIdle = Integer.parseInt((String)env.get(SQL_MINIDLE));
			log.debug("set minIdle");
		}
		catch (NumberFormatException e)
		{
			if (log.logDebug())
			{
				log.debug("using default value for minIdle: "+
					e.toString());
			}
		}
		if (log.logDebug())
		{
			log.debug("initialSize="+initialSize);
			log.debug("minIdle="+minIdle);
			log.debug("maxActive="+maxActive);
		}
		// Built after the pool sizes are parsed, because setupDataSource reads those fields.
		dataSource = setupDataSource();
		log.debug("Done.");
		// Set only after the pool exists, so a failure earlier in init() leaves both execute
		// methods refusing calls.
		initWasCalled = true;
	}
	
	protected BasicDataSource
	setupDataSource()
	{
		return setupDataSource(null);
	}
	
	protected BasicDataSource
	setupDataSource(String databaseName)
	{
		//create the dataSource
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName((String)env.get(SQL_DRIVER));
		ds.setUsername((String)env.get(SQL_USERNAME));
		ds.setPassword((String)env.get(SQL_PASSWORD));
		// The database name is appended directly to the URL; a null name leaves the URL as
		// configured.
		ds.setUrl(
			((String)env.get(SQL_URL))+
			(databaseName==null?"":databaseName));
		ds.setMaxActive(maxActive);
		ds.setMinIdle(minIdle);
		ds.setInitialSize(initialSize);
		String parameters = (String)env.get(SQL_URL_PARAMETERS);
		if (log.logDebug())
		{
			log.debug("START: adding connection properties");
			log.debug("Parsing connection property string: "+parameters);
		}
		if (parameters != null)
		{
			// Parameters use query-string form, for example "a=1&b=2", which adds properties a=1
			// and b=2 to each new connection.
			String[] paramArray = parameters.split("&");
			if (paramArray != null)
			{
				for (String paramPair : paramArray)
				{
					String[] param = paramPair.split("=");
					ds.addConnectionProperty(
						param[0],
						param[1]);
					if (log.logDebug())
					{
						log.debug(
							"adding connection property: "+
							param[0]+"="+param[1]);
					}
				}
			}
		}
		if (env.containsKey(SQL_MAXWAIT))
		{
			String maxWait = (String)env.get(SQL_MAXWAIT);
			try
			{
				// An unparsable value is logged and the pool keeps its own default wait.
				ds.setMaxWait(Integer.parseInt(maxWait));
			}
			catch (Exception e)
			{
				if (log.logError())
				{
					log.error("Error setting max wait from parameter: "+
						maxWait);
				}
			}
		}
		log.debug("END:  adding connection properties");
		return ds;
	}
	
	/**
	 * logs statistics about the current state of the DataSource
	 */
	private void
	printDataSourceStats(DataSource ds)
	throws
	SQLException
	{
		// Data sources that are not BasicDataSource are ignored, since only that class exposes
		// these counts.
		if (ds instanceof BasicDataSource)
		{
			BasicDataSource bds = (BasicDataSource)ds;
			if (log.logDebug())
			{
				log.debug("NumActive: " + bds.getNumActive());
				log.debug("NumIdle: " + bds.getNumIdle());
			}
		}
	}
	
	protected void
	printDataSourceStats()
	throws
	SQLException
	{
		printDataSourceStats(dataSource);
	}
	
	/**
	 * shuts down the DataSource
	 */
	private void
	shutdownDataSource(DataSource ds)
	throws
	SQLException
	{
		BasicDataSource bds = (BasicDataSource)ds;
		if(bds!=null)
		{
			bds.close();
		}
	}
	
	public void
	shutdown()
	throws
	SQLException
	{
		log.debug("shutdown");
		// The flag is cleared before closing, so new execute calls are refused even if close()
		// throws.
		initWasCalled = false;
		shutdownDataSource(dataSource);
	}
	
	/* **************************************************************
	 * Protected Non-API Methods - not part of interface
	************************************************************** */
	
	protected Connection
	getConnection()
	throws
	SQLException
	{
		if (log.logDebug())
		{
			// Debug output uses a clone with the password masked; the real env is not changed.
			Hashtable loggedEnv = env;
			if (env != null && env.containsKey(SQL_PASSWORD))
			{
				loggedEnv = (Hashtable)env.clone();
				loggedEnv.put(SQL_PASSWORD, "****");
			}
			log.debug("getConnection - env is: "+loggedEnv);
		}
		return dataSource.getConnection();
	}
	
	protected boolean
	isInitWasCalled()
	{
		return initWasCalled;
	}
}
