/*
 * Runs each wrapper factory against an in-memory LDAP server seeded with five people, u0 to u4:
 * the paging, caching and pooling factories, singly and as one chain. It also runs two
 * caller-written subclasses, one translating names and one mapping attribute ids. Each test gets a
 * fresh server from start and shuts it down in stop. The factory class names are handed to
 * LdapServer.env as an ordered array. Counts come from draining the returned enumerations. The
 * pooling test counts server connections gathered through LdapServer.collect into connects.
 */
package net.cp.util.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import net.cp.util.log.Log;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Control;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WrapperContextsTest
{
    /**
     * Factory class names passed to LdapServer.env, in the order they should wrap one another.
     */
    static final String PAGED = "net.cp.util.jndi.page.PagedContextFactory";
    static final String CACHING = "net.cp.util.jndi.cache.CachingContextFactory";
    static final String POOLED = "net.cp.util.jndi.pool.PooledContextFactory";
    /**
     * Parent entry of the five people; every search and lookup below is made relative to it.
     */
    static final String PEOPLE = "cn=people,cn=cproot";

    InMemoryDirectoryServer server;
    /**
     * Gathers the server's connect lines for the pooling test, which expects exactly one; the list
     * is synchronized so additions from the server's threads and reads here do not race.
     */
    final List connects = Collections.synchronizedList(new ArrayList());

    @Before
    public void start() throws Exception
    {
        InMemoryDirectoryServerConfig config = LdapServer.config();
        // The leading space keeps this from matching inside "DISCONNECT conn=" lines, which
        // contain "CONNECT conn=".
        LdapServer.collect(config, " CONNECT conn=", connects);
        server = LdapServer.start(config);
        LdapServer.addPeople(server, 5);
    }

    @After
    public void stop()
    {
        server.shutDown(true);
    }

    /**
     * Drains the enumeration and returns how many entries it gave, 0 if it was empty; the
     * enumeration is used up afterwards.
     */
    static int count(NamingEnumeration results) throws NamingException
    {
        int n = 0;
        while (results.hasMore())
        {
            results.next();
            n++;
        }
        return n;
    }

    /**
     * One-level scope, so a search under PEOPLE returns the five children but not the people entry
     * itself.
     */
    static SearchControls oneLevel()
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        return controls;
    }

    @Test
    public void pagedSearchesReturnEveryPage() throws Exception
    {
        Hashtable env = LdapServer.env(server, new String[] {PAGED});
        // A page size of 2 splits five entries into pages of 2, 2 and 1, so a count of 5 proves
        // all three pages were fetched.
        env.put("net.cp.util.jndi.page.pagesize", "2");
        DirContext ctx = new InitialDirContext(env);
        assertEquals(5, count(ctx.search(PEOPLE, "(objectClass=person)", oneLevel())));
        assertEquals(5, count(ctx.list(PEOPLE)));

        // The looked-up context is rooted at PEOPLE, so its search uses the empty name and must
        // still page through all five.
        DirContext people = (DirContext) ctx.lookup(PEOPLE);
        assertEquals(5, count(people.search("", "(objectClass=person)", oneLevel())));

        // a search made while another enumeration of the same context is read, each page read whole
        env.put("java.naming.batchsize", "0");
        DirContext eager = new InitialDirContext(env);
        // With the outer listing one entry in, the full inner search must leave its paging state
        // intact, so the outer still yields the other 4.
        NamingEnumeration outer = eager.list(PEOPLE);
        outer.next();
        assertEquals(5, count(eager.search(PEOPLE, "(objectClass=person)", oneLevel())));
        assertEquals(4, count(outer));
        eager.close();

        // Runs the attribute-match search with debug logging on, so the logging in that path runs
        // too; the finally block turns it off again, since the setting is static and would leak
        // into later tests.
        Log.setDebug(true);
        try
        {
            assertEquals(1, count(ctx.search(PEOPLE, new BasicAttributes("uid", "u1"), new String[] {"cn"})));
        }
        finally
        {
            Log.setDebug(false);
        }
        ctx.close();
    }

    @Test
    public void pagingEndsWhereTheServerIgnoresIt() throws Exception
    {
        InMemoryDirectoryServerConfig config = LdapServer.config();
        // Strips every control from incoming searches, so the paged-results request never reaches
        // the server and all five entries come back at once; the wrapper must still end after one
        // reply instead of asking for more pages.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
        {
            public void processSearchRequest(InMemoryInterceptedSearchRequest request)
            {
                request.setRequest(request.getRequest().duplicate(new Control[0]));
            }
        });
        InMemoryDirectoryServer ignoring = LdapServer.start(config);
        LdapServer.addPeople(ignoring, 5);
        Hashtable env = LdapServer.env(ignoring, new String[] {PAGED});
        env.put("net.cp.util.jndi.page.pagesize", "2");
        DirContext ctx = new InitialDirContext(env);
        assertEquals(5, count(ctx.search(PEOPLE, "(objectClass=person)", oneLevel())));
        ctx.close();
        // This test starts its own server, so it shuts it down here; stop only handles the shared
        // one.
        ignoring.shutDown(true);
    }

    @Test
    public void pagingEndsWithTheEnumeration() throws Exception
    {
        Hashtable env = LdapServer.env(server, new String[] {PAGED});
        env.put("net.cp.util.jndi.page.pagesize", "2");
        DirContext ctx = new InitialDirContext(env);
        String dn = "uid=u4," + PEOPLE;
        assertEquals(5, count(ctx.search(PEOPLE, "(objectClass=person)", oneLevel())));
        // After a full paged search, plain reads and writes through the same context must still
        // reach the directory.
        assertEquals("User 4", ctx.getAttributes(dn).get("cn").get());
        ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "read"));
        assertEquals("read", server.getEntry(dn).getAttributeValue("sn"));

        NamingEnumeration unfinished = ctx.list(PEOPLE);
        for (int i = 0; i < 3; i++)
            unfinished.next();  // into the second page, whose control carries a cookie
        // Closing mid-way abandons the paged search with a cookie outstanding; the following read
        // checks the context still works afterwards.
        unfinished.close();
        assertEquals("User 4", ctx.getAttributes(dn).get("cn").get());
        ctx.close();
    }

    @Test
    public void cachedAttributesLastUntilTheRefreshTime() throws Exception
    {
        Hashtable env = LdapServer.env(server, new String[] {CACHING});
        // Cached attributes are served for 500 ms; the 700 ms sleeps below reach past that by 200
        // ms.
        env.put("net.cp.util.jndi.cache.refreshmillis", "500");
        DirContext ctx = new InitialDirContext(env);
        String dn = "uid=u0," + PEOPLE;
        assertEquals("S0", ctx.getAttributes(dn).get("sn").get());

        server.modify("dn: " + dn, "changetype: modify", "replace: sn", "sn: changed");
        // The server-side change is not seen yet, because the cached copy is younger than 500 ms.
        assertEquals("S0", ctx.getAttributes(dn).get("sn").get());
        Thread.sleep(700);
        assertEquals("changed", ctx.getAttributes(dn).get("sn").get());

        ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "through"));
        // A write made through the context shows up at once, without waiting for the refresh time.
        assertEquals("through", ctx.getAttributes(dn).get("sn").get());

        // a write to an expired entry does not bring its old values back to life
        server.modify("dn: " + dn, "changetype: modify", "replace: sn", "sn: server");
        Thread.sleep(700);
        ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("mail", "m@example.com"));
        assertEquals("server", ctx.getAttributes(dn).get("sn").get());
        ctx.close();

    }

    @Test
    public void cacheMergesNameFormWritesOnce() throws Exception
    {
        // The first getAttributes primes the cache; the two Name-form writes that follow use the
        // two modifyAttributes overloads that take a Name.
        DirContext ctx = new InitialDirContext(LdapServer.env(server, new String[] {CACHING}));
        String dn = "uid=u3," + PEOPLE;
        ctx.getAttributes(dn);
        ctx.modifyAttributes(new LdapName(dn), DirContext.ADD_ATTRIBUTE,
            new BasicAttributes("mail", "nine@example.com"));
        ctx.modifyAttributes(new LdapName(dn), new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "ten@example.com"))});
        Attribute mail = ctx.getAttributes(dn).get("mail");
        String[] stored = server.getEntry(dn).getAttributeValues("mail");
        // Compares the cached mail values with the server's stored ones by size and membership, so
        // the cache must agree exactly with the directory after both writes.
        assertEquals(stored.length, mail.size());
        for (int i = 0; i < stored.length; i++)
            assertTrue(mail.contains(stored[i]));
        ctx.close();
    }

    @Test
    public void pooledContextsReuseTheirConnection() throws Exception
    {
        Hashtable env = LdapServer.env(server, new String[] {POOLED});
        // Three contexts are opened and closed one after another; a single server connect shows
        // each later context reused the first's pooled connection.
        for (int i = 0; i < 3; i++)
        {
            DirContext ctx = new InitialDirContext(env);
            assertNotNull(ctx.getAttributes("uid=u1," + PEOPLE).get("cn"));
            ctx.close();
        }
        assertEquals(1, connects.size());
    }

    @Test
    public void chainOfWrappersPagesThroughAllEntries() throws Exception
    {
        // All three factories chained; with a page size of 2, all five entries must still come
        // through the caching and pooling layers.
        Hashtable env = LdapServer.env(server, new String[] {PAGED, CACHING, POOLED});
        env.put("net.cp.util.jndi.page.pagesize", "2");
        DirContext ctx = new InitialDirContext(env);
        assertEquals(5, count(ctx.search(PEOPLE, "(objectClass=person)", oneLevel())));
        ctx.close();
    }

    /** A caller's context that puts every name under cn=people. */
    static class PeopleContext extends NameTranslatingDirContext
    {
        PeopleContext(Hashtable env) throws NamingException
        {
            super(env);
        }

        /**
         * LdapName indexes from the rightmost RDN, so inserting PEOPLE at 0 appends it as a
         * suffix: "uid=u1" becomes "uid=u1,cn=people,cn=cproot", and "" becomes PEOPLE itself.
         */
        protected Name translateName(String name) throws NamingException
        {
            LdapName full = new LdapName(name);
            full.addAll(0, new LdapName(PEOPLE));
            return full;
        }

        /**
         * Routes the Name form through the String form, so both overloads add the suffix the same
         * way.
         */
        protected Name translateName(Name name) throws NamingException
        {
            return translateName(name.toString());
        }

        /**
         * Returns the given context as it is, so contexts handed back are not wrapped again.
         */
        protected DirContext createWrapper(DirContext ctx)
        {
            return ctx;
        }
    }

    @Test
    public void nameTranslatingContextTranslatesOnce() throws Exception
    {
        // An empty factory list, so the context talks to the server directly and the only change
        // is the name translation.
        DirContext ctx = new PeopleContext(LdapServer.env(server, new String[0]));
        // Each overload is called once; a doubled translation would give
        // "uid=u1,cn=people,cn=cproot,cn=people,cn=cproot", which does not exist.
        assertEquals("User 1", ctx.getAttributes("uid=u1").get("cn").get());
        assertEquals("User 1", ctx.getAttributes(new LdapName("uid=u1")).get("cn").get());
        assertEquals(1, count(ctx.search("", "(uid=u2)", oneLevel())));
        assertEquals(1, count(ctx.search(new LdapName(""), "(uid=u2)", oneLevel())));
        assertEquals(1, count(ctx.search("", new BasicAttributes("uid", "u3"))));
        // Both modify overloads must land on the real entries, checked on the server below.
        ctx.modifyAttributes("uid=u3", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "A"));
        ctx.modifyAttributes(new LdapName("uid=u4"), new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "B"))});
        assertEquals("A", server.getEntry("uid=u3," + PEOPLE).getAttributeValue("sn"));
        assertEquals("B", server.getEntry("uid=u4," + PEOPLE).getAttributeValue("sn"));
        ctx.close();
    }

    /** A caller's context that shows the directory's mail attribute as email. */
    static class EmailContext extends MappingContext
    {
        EmailContext(Hashtable env) throws NamingException
        {
            super(env);
        }

        protected String translate(String id)
        {
            // Swaps email and mail, ignoring case, and passes every other id through; for example
            // "EMAIL" gives "mail" and "cn" stays "cn", so the one method serves both directions.
            return "email".equalsIgnoreCase(id) ? "mail" : "mail".equalsIgnoreCase(id) ? "email" : id;
        }

        protected DirContext createWrapper(DirContext ctx)
        {
            return ctx;
        }
    }

    @Test
    public void mappingContextTranslatesIdsOnce() throws Exception
    {
        DirContext ctx = new EmailContext(LdapServer.env(server, new String[0]));
        String dn = "uid=u2," + PEOPLE;
        // Ids asked for under the caller's name must be fetched as mail and returned as email, via
        // each getAttributes overload.
        String[] ids = {"email"};
        assertEquals("u2@example.com", ctx.getAttributes(dn, ids).get("email").get());
        assertEquals("u2@example.com", ctx.getAttributes(new LdapName(dn), ids).get("email").get());
        assertEquals("u2@example.com", ctx.getAttributes(new LdapName(dn)).get("email").get());
        assertEquals(1, count(ctx.search(PEOPLE, new BasicAttributes("email", "u2@example.com"), ids)));
        // A null attribute set matches every child, so all five come back.
        assertEquals(5, count(ctx.search(PEOPLE, null)));
        SearchResult found = (SearchResult) ctx.search(new LdapName(PEOPLE),
            new BasicAttributes("email", "u2@example.com"), ids).next();
        assertEquals("u2@example.com", found.getAttributes().get("mail").get());

        // Writes under email must reach the directory's mail attribute, via both the String and
        // the Name overloads.
        ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("email", "a@example.com"));
        assertEquals("a@example.com", server.getEntry(dn).getAttributeValue("mail"));
        ctx.modifyAttributes(new LdapName(dn), DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("email", "b@example.com"));
        assertEquals("b@example.com", server.getEntry(dn).getAttributeValue("mail"));
        ctx.close();
    }

    @Test
    public void mappedAttributeIdsIgnoreCase() throws Exception
    {
        DirContext ctx = new EmailContext(LdapServer.env(server, new String[0]));
        // Asks for objectClass in upper case, so ids the mapping leaves alone are still looked up
        // without regard to case.
        assertNotNull(ctx.getAttributes("uid=u1," + PEOPLE).get("OBJECTCLASS"));
        ctx.close();
    }
}
