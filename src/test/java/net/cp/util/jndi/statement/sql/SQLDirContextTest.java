/*
 * Reads, searches and writes service and user entries through the SQL-backed directory context,
 * which maps LDAP-style names and attributes onto rows of a live database. The connection details
 * come from the environment, and each test opens its own InitialDirContext. The last test also
 * reaches the factory's static services data source directly, then shuts the factory down and
 * checks a new context sets it up again.
 */
package net.cp.util.jndi.statement.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Test;

/**
 * Against a private MariaDB server holding conf/memova-schema.sql and the rows of
 * memova-test-data.sql: .ci/start-mariadb starts one and exports CP_SQL_PORT, CP_SQL_USER and
 * CP_SQL_PASSWORD.
 */
public class SQLDirContextTest
{
    static final String SERVICES = "cn=services,cn=ped,cn=platform,cn=cproot";
    static final String USERS = "cn=users,cn=example.com,cn=domains,cn=cproot";
    static final String ALICE = "uid=alice," + USERS;

    /**
     * Fails the test with a setup hint when CP_SQL_PORT is unset; the URL names no database, so
     * the factory must pick the tables itself.
     */
    static Hashtable env()
    {
        String port = System.getenv("CP_SQL_PORT");
        assertNotNull("No MariaDB server: start one with '. .ci/start-mariadb' (see README)", port);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "net.cp.util.jndi.statement.sql.SQLDirContextFactory");
        env.put(Context.PROVIDER_URL, "jdbc:mysql://127.0.0.1:" + port + "/");
        env.put(Context.SECURITY_PRINCIPAL, System.getenv("CP_SQL_USER"));
        env.put(Context.SECURITY_CREDENTIALS, System.getenv("CP_SQL_PASSWORD"));
        return env;
    }

    /**
     * String.valueOf lets numeric column values, such as ports, compare as strings; a missing
     * attribute throws a NullPointerException here.
     */
    static String value(Attributes attrs, String id) throws Exception
    {
        return String.valueOf(attrs.get(id).get());
    }

    static ModificationItem replace(String id, String value)
    {
        return new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(id, value));
    }

    @Test
    public void servicesAreReadAndSearched() throws Exception
    {
        DirContext ctx = new InitialDirContext(env());
        Attributes mrs1 = ctx.getAttributes("cn=MRS1," + SERVICES);
        assertEquals("mrs1.example.net", value(mrs1, "cpPEDHost"));
        assertEquals("7101", value(mrs1, "cpPEDManagerTelnetPort"));
        assertEquals("MRS", value(mrs1, "cpPEDServiceType"));

        // Two MRS services are expected, and each result's cn must start with MRS.
        NamingEnumeration found = ctx.search(SERVICES, "(cpPEDServiceType=MRS)", new SearchControls());
        int count = 0;
        while (found.hasMore())
        {
            SearchResult result = (SearchResult) found.next();
            assertTrue(value(result.getAttributes(), "cn").startsWith("MRS"));
            count++;
        }
        assertEquals(2, count);

        SearchControls one = new SearchControls();
        // A count limit of 1 must stop the enumeration after a single result.
        one.setCountLimit(1);
        found = ctx.search(SERVICES, "(cpPEDServiceType=MRS)", one);
        found.next();
        assertFalse(found.hasMore());

        // An unknown service and a name containing an apostrophe must both give
        // NameNotFoundException, so the quote must not break the lookup.
        for (String missing : new String[] {"MRS9", "O'Brien"})
        {
            try
            {
                ctx.getAttributes("cn=" + missing + "," + SERVICES);
                fail(missing);
            }
            catch (NameNotFoundException expected)
            {
            }
        }

        // The looked-up context is rooted at the services entry, so the short name cn=AGP1 is
        // enough.
        DirContext services = (DirContext) ctx.lookup(SERVICES);
        assertEquals("agp1.example.net", value(services.getAttributes("cn=AGP1"), "cpPEDHost"));
    }

    @Test
    public void usersAreFoundByUidAndByMsisdn() throws Exception
    {
        DirContext ctx = new InitialDirContext(env());
        Attributes alice = ctx.getAttributes(ALICE);
        // A multi-valued attribute must come back with both values, and objectClass with all five.
        assertEquals(2, alice.get("cpPSMAllowedApp").size());
        assertTrue(alice.get("cpPSMAllowedApp").contains("news_wml"));
        assertEquals(5, alice.get("objectClass").size());
        assertEquals("en", value(alice, "cpUSRLocaleLanguage"));

        // A uid made of the MSISDN finds the same user, who reports alice as an alias.
        Attributes byMsisdn = ctx.getAttributes("uid=447700900001," + USERS);
        assertEquals("alice", value(byMsisdn, "cpLOCAliases"));

        // A wildcard uid combined with the alias object class, searched under USERS, returns
        // alice's entry.
        SearchResult result = (SearchResult) ctx.search(USERS, "(&(uid=447700900001*)(objectClass=CpUSRAlias))",
            new SearchControls()).next();
        assertEquals("alice", value(result.getAttributes(), "uid"));

        assertEquals("bob-secret", value(ctx.getAttributes("uid=bob," + USERS), "cpUSRPassword"));

        // carol has no locale: she reads as one user with the 'none' locale
        assertEquals("none", value(ctx.getAttributes("uid=carol," + USERS), "cpUSRLocaleLanguage"));
    }

    @Test
    public void logonCountsAndPasswordsAreWritten() throws Exception
    {
        DirContext ctx = new InitialDirContext(env());
        // Three attributes replaced in one call must all be written.
        ctx.modifyAttributes(ALICE, new ModificationItem[] {replace("cpUSRInvalidLogonCount", "1"),
            replace("cpUSRLogonCount", "7"), replace("cpUSRLastSuccessfulLogon", "20261217")});
        assertEquals("7", value(ctx.getAttributes(ALICE), "cpUSRLogonCount"));
        assertEquals("1", value(ctx.getAttributes(ALICE), "cpUSRInvalidLogonCount"));

        // bob is a PS user without an MMS account
        String bob = "uid=bob," + USERS;
        ctx.modifyAttributes(bob, new ModificationItem[] {replace("cpUSRInvalidLogonCount", "2"),
            replace("cpUSRLastFailedLogonTime", "20261217")});
        assertEquals("2", value(ctx.getAttributes(bob), "cpUSRInvalidLogonCount"));

        // The dollar signs and the apostrophe must be stored and read back unchanged.
        String crypt = "$6$rounds$salt.it's/value";
        ctx.modifyAttributes(ALICE, new ModificationItem[] {replace("cpUSRPassword", crypt),
            replace("cpUSRPwdLastUpdated", "20261217")});
        assertEquals(crypt, value(ctx.getAttributes(ALICE), "cpUSRPassword"));
    }

    @Test
    public void servicesDataSourceAndShutdown() throws Exception
    {
        new InitialDirContext(env());
        // Gets a connection from the factory's static data source, which the InitialDirContext
        // above set up.
        Connection conn = SQLDirContextFactory.getServicesDataSource().getConnection();
        PreparedStatement stmt = conn.prepareStatement("SELECT Host FROM MRSServices WHERE ServiceID = ?");
        stmt.setInt(1, 2);
        ResultSet rs = stmt.executeQuery();
        assertTrue(rs.next());
        assertEquals("mrs2.example.net", rs.getString(1));
        conn.close();

        // shutdown clears the initialized state, and the next InitialDirContext must set it up
        // again and serve reads.
        SQLDirContextFactory.shutdown();
        assertFalse(SQLDirContextFactory.isInitialized());
        DirContext ctx = new InitialDirContext(env());
        assertTrue(SQLDirContextFactory.isInitialized());
        assertEquals("cps1.example.net", value(ctx.getAttributes("cn=CPS1," + SERVICES), "cpPEDHost"));
    }
}
