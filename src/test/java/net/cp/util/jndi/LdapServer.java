package net.cp.util.jndi;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.Context;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Test helper: an in-memory LDAP server on a loopback port, under cn=cproot, with schema checking
 * off, and the environments that reach it through chains of wrapper factories.
 */
public class LdapServer
{
    public static final String LDAP_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    public static InMemoryDirectoryServerConfig config() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("cn=cproot");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        return config;
    }

    /** Adds to the list each access log message of the server that contains the text. */
    public static void collect(InMemoryDirectoryServerConfig config, final String text, final List into)
    {
        config.setAccessLogHandler(new Handler()
        {
            public void publish(LogRecord record)
            {
                if (record.getMessage().contains(text))
                    into.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
    }

    public static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config) throws Exception
    {
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: cn=cproot", "objectClass: top", "cn: cproot");
        server.startListening();
        return server;
    }

    /** Adds cn=people,cn=cproot with the entries uid=u0 .. uid=u(count-1). */
    public static void addPeople(InMemoryDirectoryServer server, int count) throws Exception
    {
        server.add("dn: cn=people,cn=cproot", "objectClass: top", "cn: people");
        for (int i = 0; i < count; i++)
            server.add("dn: uid=u" + i + ",cn=people,cn=cproot", "objectClass: person", "uid: u" + i,
                "cn: User " + i, "sn: S" + i, "mail: u" + i + "@example.com");
    }

    public static String url(InMemoryDirectoryServer server)
    {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    /** The factories in order, outermost first; the LDAP provider's factory ends the chain. */
    public static Hashtable env(InMemoryDirectoryServer server, String[] factories)
    {
        Hashtable env = new Hashtable();
        env.put(Context.PROVIDER_URL, url(server));
        for (int i = 0; i <= factories.length; i++)
        {
            String factory = i < factories.length ? factories[i] : LDAP_FACTORY;
            String key = i == 0 ? Context.INITIAL_CONTEXT_FACTORY
                : i == 1 ? "wrapped.factory.initial" : "wrapped.factory.initial." + (i - 1);
            env.put(key, factory);
        }
        return env;
    }
}
