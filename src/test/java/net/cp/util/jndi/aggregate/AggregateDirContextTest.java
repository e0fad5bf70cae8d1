/*
 * Builds aggregate contexts from numbered provider URLs over two in-memory servers, a and b, which
 * differ only in u0's sn: S0 on a, B on b. The test checks reads fail over between components,
 * writes go to the component marked writable, a deactivated component is skipped until its time
 * runs out, and an unresponsive one is dropped after one timeout. A listening socket that never
 * accepts stands in as the unresponsive directory. A port closed right after binding gives one
 * that refuses connections.
 */
package net.cp.util.jndi.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import net.cp.util.jndi.LdapServer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AggregateDirContextTest
{
    /**
     * Entry whose sn tells the servers apart: S0 on a, B on b after start.
     */
    static final String U0 = "uid=u0,cn=people,cn=cproot";

    InMemoryDirectoryServer a;
    InMemoryDirectoryServer b;
    ServerSocket silent;

    @Before
    public void start() throws Exception
    {
        a = LdapServer.start(LdapServer.config());
        LdapServer.addPeople(a, 3);
        b = LdapServer.start(LdapServer.config());
        LdapServer.addPeople(b, 3);
        b.modify("dn: " + U0, "changetype: modify", "replace: sn", "sn: B");
        // Listens with a backlog of 1 but is never accepted from, so connections open but no LDAP
        // reply ever comes.
        silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void stop() throws Exception
    {
        a.shutDown(true);
        b.shutDown(true);
        silent.close();
    }

    /**
     * Binds a free loopback port, then closes it, so connections to the returned URL are refused
     * as long as nothing else takes the port.
     */
    static String deadUrl() throws Exception
    {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return "ldap://127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Provider URLs are keyed by index, ".0", ".1" and so on, and the same indexes select
     * per-component settings such as writable.1.
     */
    static Hashtable env(String[] urls)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "net.cp.util.jndi.aggregate.AggregateDirContextFactory");
        env.put("net.cp.util.jndi.aggregate.component.factory.initial", LdapServer.LDAP_FACTORY);
        env.put("net.cp.util.jndi.aggregate.component.recovertime", "60000");
        for (int i = 0; i < urls.length; i++)
            env.put(Context.PROVIDER_URL + "." + i, urls[i]);
        return env;
    }

    /**
     * Builds a separate component for the URL and reports its isActive, so the tests can see
     * whether the aggregate's failures marked that URL down.
     */
    static boolean isActive(String url) throws Exception
    {
        Map compEnv = new HashMap();
        compEnv.put(Context.PROVIDER_URL, url);
        compEnv.put("net.cp.util.jndi.aggregate.component.factory.initial", LdapServer.LDAP_FACTORY);
        return new ComponentDirContext(compEnv, new HashMap()).isActive();
    }

    static String sn(DirContext ctx) throws Exception
    {
        return (String) ctx.getAttributes(U0).get("sn").get();
    }

    @Test
    public void readsFailOverAndWritesGoToTheWritableDirectory() throws Exception
    {
        String dead = deadUrl();
        Hashtable env = env(new String[] {LdapServer.url(a), LdapServer.url(b), dead});
        // Index 1 is b, so writes must go to b alone.
        env.put("net.cp.util.jndi.aggregate.component.writable.1", "true");
        DirContext ctx = new InitialDirContext(env);
        // Twenty reads spread over the three components, which must fail over past the dead one
        // and mark it inactive.
        for (int i = 0; i < 20; i++)
            assertEquals("User 1", ctx.getAttributes("uid=u1,cn=people,cn=cproot").get("cn").get());
        assertFalse(isActive(dead));
        assertTrue(isActive(LdapServer.url(a)));

        ctx.modifyAttributes("uid=u2,cn=people,cn=cproot", DirContext.REPLACE_ATTRIBUTE,
            new BasicAttributes("sn", "written"));
        assertEquals("written", b.getEntry("uid=u2,cn=people,cn=cproot").getAttributeValue("sn"));
        // a keeps its seeded value, so the write did not reach it.
        assertEquals("S2", a.getEntry("uid=u2,cn=people,cn=cproot").getAttributeValue("sn"));
        ctx.close();

        // With only refusing URLs, a read has nowhere to go and must raise
        // NoDirectoriesAvailableException.
        DirContext none = new InitialDirContext(env(new String[] {dead, deadUrl()}));
        try
        {
            none.getAttributes(U0);
            fail();
        }
        catch (NoDirectoriesAvailableException expected)
        {
        }
    }

    @Test
    public void deactivatedDirectoryStaysOutUntilItsTimeRunsOut() throws Exception
    {
        DirContext ctx = new InitialDirContext(env(new String[] {LdapServer.url(a), LdapServer.url(b)}));
        // Takes a out for 1000 ms, so every read meanwhile must come from b and give B.
        AggregateDirContextFactory.deactivateComponentContext(LdapServer.url(a), 1000);
        for (int i = 0; i < 10; i++)
            assertEquals("B", sn(ctx));
        // After 1100 ms a's time has run out; among 40 reads at least one must come from a, seen
        // as S0.
        Thread.sleep(1100);
        Set seen = new HashSet();
        for (int i = 0; i < 40; i++)
            seen.add(sn(ctx));
        assertTrue(seen.contains("S0"));
        ctx.close();
    }

    @Test
    public void silentDirectoryIsFailedOverOnceAndNotWaitedOnAgain() throws Exception
    {
        Hashtable env = env(new String[] {"ldap://127.0.0.1:" + silent.getLocalPort(), LdapServer.url(a)});
        // A 500 ms socket timeout makes reads to the silent directory fail instead of hanging.
        env.put("java.naming.ldap.factory.socket", "net.cp.util.jndi.aggregate.TimeoutSocketFactory");
        env.put("net.cp.util.jndi.aggregate.socket.timeout", "500");
        String silentUrl = "ldap://127.0.0.1:" + silent.getLocalPort();
        long start = System.currentTimeMillis();
        DirContext ctx = new InitialDirContext(env);
        for (int i = 0; i < 30; i++)
            assertEquals("S0", sn(ctx));
        assertFalse(isActive(silentUrl));
        assertTrue(System.currentTimeMillis() - start < 5000);
        ctx.close();
    }
}
