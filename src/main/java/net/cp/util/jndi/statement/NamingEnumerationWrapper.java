/*
 * Adapts a NamingEnumeration to the plain Enumeration methods: subclasses supply close, hasMore
 * and next, and the wrapper turns their NamingException into a false result or an unchecked
 * exception.
 */
package net.cp.util.jndi.statement;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import net.cp.util.log.Log;

public abstract class NamingEnumerationWrapper implements NamingEnumeration {

    private static final Log log =
            Log.getInstance(NamingEnumerationWrapper.class);

    public abstract void close()
            throws NamingException;

    public boolean hasMoreElements() {
        try {
            return hasMore();
        } catch (NamingException e) {
            if (log.logError()) {
                log.error("hasMoreElements: " + e);
            }
        }
        log.debug("returning false");
        return false;
    }

    public abstract boolean hasMore()
            throws NamingException;

    public Object nextElement() {

        try {
            return next();
        } catch (NamingException e) {
            if (log.logError()) {
                log.error("nextElement: " + e);
            }
            // Enumeration methods cannot throw checked exceptions, so the failure is rethrown
            // unchecked with the original as its cause.
            throw new NoSuchElementException("nextElement: " + e, e);
        }
    }

    public abstract Object next()
            throws NamingException;

}
