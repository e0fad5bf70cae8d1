package net.cp.util.jndi.statement.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * ResultSetHandler is responsible for handling a ResultSet
 * returned from executing a read statement, like SELECT or EXEC.
 * The ResultSet from the Database has to be normalized into a List.
 */
public interface ResultSetHandler
{
	public List handleResultSet(ResultSet resultSet)
		throws SQLException;
}
