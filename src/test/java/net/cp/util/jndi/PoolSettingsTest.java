/*
 * Checks that the pool's size limit and expire setting, given in the environment, take effect.
 * With a maximum of two, a third context cannot be opened. Once both contexts are closed, the
 * server must log two disconnects within the polling window.
 */
package net.cp.util.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.Test;

/**
 * The pool's size and expire time, in a JVM of its own: the JDK reads them once, when its LDAP
 * pool is first used.
 */
public class PoolSettingsTest
{
    @Test
    public void poolMaxAndExpireApply() throws Exception
    {
        List disconnects = Collections.synchronizedList(new ArrayList());
        InMemoryDirectoryServerConfig config = LdapServer.config();
        LdapServer.collect(config, "DISCONNECT conn=", disconnects);
        InMemoryDirectoryServer server = LdapServer.start(config);
        Hashtable env = LdapServer.env(server, new String[] {WrapperContextsTest.POOLED});
        env.put("net.cp.util.jndi.pool.max", "2");
        env.put("net.cp.util.jndi.pool.expire", "1");
        // Bounds the third context's wait for a full pool to 300 milliseconds, so it fails with a
        // NamingException instead of blocking the test.
        env.put("com.sun.jndi.ldap.connect.timeout", "300");

        DirContext first = new InitialDirContext(env);
        DirContext second = new InitialDirContext(env);
        try
        {
            new InitialDirContext(env);
            fail("a third connection was opened");
        }
        catch (NamingException e)
        {
        }
        first.close();
        second.close();
        // Polls every 100 ms for up to 50 rounds (5 seconds) and stops early once both disconnects
        // are in, since expiry happens after close rather than at it.
        for (int i = 0; i < 50 && disconnects.size() < 2; i++)
            Thread.sleep(100);
        assertEquals(2, disconnects.size());
        server.shutDown(true);
    }
}
