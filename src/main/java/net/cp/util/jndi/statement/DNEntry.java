/*
 * Matches an operation type, DN and filter, builds a parameterised statement from them, and
 * reports read or write kind and attribute names.
 */
package net.cp.util.jndi.statement;

import java.io.Serializable;
import java.util.List;

public interface DNEntry extends Serializable {

    public boolean matches(String type, String dN, String filter);

    public String createStatement(String type, String dN, String filter, List parameters);

    public List getMultiValuedAttributes();

    public boolean isRead();

    public boolean isWrite();

    public String getAttribute(String attr);
}
