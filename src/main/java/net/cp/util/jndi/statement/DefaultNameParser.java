/*
 * Parses each name string as an LDAP distinguished name by building an LdapName from it. Bad
 * syntax surfaces as the NamingException that LdapName raises.
 */
package net.cp.util.jndi.statement;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/**
 * Parses names as LDAP distinguished names.
 */
public class DefaultNameParser implements NameParser {

    public Name parse(String name) throws NamingException {
        return new LdapName(name);
    }
}
