/*
 * Names the operation types; getAttributes and search count as reads, modifyAttributes as a write.
 */
package net.cp.util.jndi.statement;

public interface Constants {
    public static final String GET_ATTRIBUTES_TYPE = "getAttributes";
    public static final String SEARCH_TYPE = "search";
    public static final String MODIFY_ATTRIBUTES_TYPE = "modifyAttributes";
}
