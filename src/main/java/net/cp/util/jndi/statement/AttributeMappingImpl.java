/*
 * Holds key-to-value pairs in a Hashtable and resolves a key through a chain of parent mappings,
 * falling back to the key itself when no table in the chain has it.
 */
package net.cp.util.jndi.statement;

import java.util.Hashtable;

import net.cp.util.log.Log;

public class AttributeMappingImpl extends Hashtable implements
        AttributeMapping {

    private static final long serialVersionUID = 4868577226434000283L;
    /**
     * Consulted only when this table lacks a key; null ends the chain.
     */
    private AttributeMappingImpl parent = null;
    private static final Log log =
            Log.getInstance(AttributeMappingImpl.class);

    public AttributeMappingImpl(AttributeMappingImpl parent) {
        this.parent = parent;
    }

    public void add(String key, String val) {
        if (log.logDebug()) {
            log.debug("adding: " + key + "=" + val);
        }
        put(key, val);
    }

    /**
     * Values added this way must be Strings, since get casts whatever it finds to String.
     */
    public void add(Hashtable h) {
        putAll(h);
    }

    /**
     * For example, with parent {mail=email} and an empty child, child.get("mail") gives "email"
     * and child.get("cn") gives "cn".
     */
    public String get(String key) {
        if (super.containsKey(key)) {
            if (log.logDebug()) {
                log.debug("key found: " + key + " = " + super.get(key));
            }
            return (String) super.get(key);
        } else {
            if (parent == null) {
                if (log.logDebug()) {
                    log.debug("parent is null, returning: " + key + " = " +
                            key);
                }
                return key;
            } else {
                log.debug("parent is not null checking parent");
                return parent.get(key);
            }
        }
    }
}
