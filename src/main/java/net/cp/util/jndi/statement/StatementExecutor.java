package net.cp.util.jndi.statement;

import java.util.List;

import javax.naming.directory.SearchControls;

/**
 * An implementation of this interface is responsible for executing read and
 * write statements against a data store.
 */
public interface StatementExecutor {

    /**
     * This method is responsible for executing read statements against a
     * data store and returning the result set in a List.  The search controls
     * SearchControls can be used if it helps in executing the statement.
     * The statement's '?' markers take the values in parameters, in order.
     */
    public List executeRead(String statement, List parameters,
                            SearchControls searchControls)
            throws Exception;

    /**
     * This method is responsible for executing write statements against a
     * data store. It returns the number of rows that were affected by the
     * write statement. The statement's '?' markers take the values in
     * parameters, in order.
     */
    public int executeWrite(String statement, List parameters,
                            SearchControls searchControls)
            throws Exception;
}
