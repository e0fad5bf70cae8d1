package net.cp.util.jndi;

/**
* Interface containing constants used by {@link net.cp.util.jndi JNDI} extensions.
*/
public interface LDAPConstants
{
    /** Constant for the LDAP objectClass. */
    String OBJECT_CLASS = "objectClass";
    /** Constant for the LDAP common name attribute. */
    String COMMON_NAME = "cn";
    /** Constant for the LDAP unique identifier attribute. */
    String UID = "uid";
    
    /** Constant for the LDAP top objectClass. */
    String TOP = "top";
    
    /** Constant for the LDAP wildcard filter. */
    String FILTER_ALL = "(objectClass=*)";
    /** Constant for the LDAP objectClass filter. */
    String FILTER_OBJECT_CLASS = "(objectClass={0})";
    /** Constant for the LDAP common name filter. */
    String FILTER_COMMON_NAME = "(cn={0})";
    /** Constant for the LDAP unique identifier filter. */
    String FILTER_UID = "(uid={0})";
    
    /** Constant for the Sun schema class definition. */
    String CLASS_DEFINITION = "ClassDefinition";
    /** Constant for the Sun schema attribute definition. */
    String ATTRIBUTE_DEFINITION = "AttributeDefinition";
    
    /** Constant for Sun schema name attribute. */
    String NAME_ATTR = "NAME";
    /** Constant for Sun schema single value attribute. */
    String SINGLE_VALUE_ATTR = "SINGLE-VALUE";
    /** Constant for Sun schema description attribute. */
    String DESCRIPTION_ATTR = "DESC";
    /** Constant for Sun schema auxiliary attribute. */
    String AUXILIARY_ATTR = "AUXILIARY";
    /** Constant for Sun schema may attribute. */
    String MAY_ATTR = "MAY";
    /** Constant for Sun schema must attribute. */
    String MUST_ATTR = "MUST";
    /** Constant for Sun schema structural attribute. */
    String STRUCTURAL_ATTR = "STRUCTURAL";
    /** Constant for Sun schema abstract attribute. */
    String ABSTRACT_ATTR = "ABSTRACT";
    /** Constant for Sun schema super attribute. */
    String SUPER_ATTR = "SUP";
    /** Constant for Sun schema numeric oid attribute. */
    String NUMERICOID_ATTR = "NUMERICOID";
}
