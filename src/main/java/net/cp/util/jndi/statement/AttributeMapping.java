/*
 * Maps string keys to string values; implementations must be serializable.
 */
package net.cp.util.jndi.statement;

import java.io.Serializable;

public interface AttributeMapping extends Serializable {

    public String get(String key);
}
