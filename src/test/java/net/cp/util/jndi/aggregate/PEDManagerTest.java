/*
 * Exercises PEDManager against a registry directory of service-host entries, plus two directories
 * it describes: ldap1 is the master and ldap2 the replica. The registry also holds a telnet host,
 * tel1. Tests create, number, read, modify, default and delete hosts through the manager. They
 * check LDAP host entries yield their connection details. They also check an aggregate context
 * built from the registry sends writes to the master. Each test gets fresh servers from
 * startDirectories, which are shut down in stop.
 */
package net.cp.util.jndi.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import net.cp.util.jndi.LdapServer;
import net.cp.util.ped.PEDEntryNotExistsException;
import net.cp.util.ped.PEDException;
import net.cp.util.ped.PEDLDAPHost;
import net.cp.util.ped.PEDServiceHost;
import net.cp.util.ped.PEDTelnetHTTPHost;
import net.cp.util.ped.PEDTelnetHost;
import net.cp.util.security.StringCipher;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The service-host registry, and the aggregate built from it. */
public class PEDManagerTest
{
    static final String SERVICES = "cn=services,cn=ped,cn=platform,cn=cproot";

    InMemoryDirectoryServer registry;
    InMemoryDirectoryServer master;
    InMemoryDirectoryServer replica;

    /**
     * Adds bind credentials cn=admin / secret, the principal and password the LDAP host entries
     * point at.
     */
    static InMemoryDirectoryServer startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = LdapServer.config();
        config.addAdditionalBindCredentials("cn=admin", "secret");
        return LdapServer.start(config);
    }

    /**
     * Builds the LDIF lines of an LDAP host entry; a null master marks the entry as a master
     * through its description, and any other value names its master in cpPEDLDAPMaster.
     */
    static String[] ldapHost(String name, InMemoryDirectoryServer server, String password, String type, String master)
    {
        String[] entry = {"dn: cn=" + name + "," + SERVICES, "objectClass: CpPEDLDAPConnection", "cn: " + name,
            "cpPEDHost: 127.0.0.1", "cpPEDLDAPPort: " + server.getListenPort(), "cpPEDLDAPPassword: " + password,
            "cpPEDLDAPPrincipal: cn=admin", "cpPEDLDAPBaseDN: cn=cproot", "cpPEDServiceType: " + type,
            master == null ? "description: master" : "cpPEDLDAPMaster: " + master};
        return entry;
    }

    @Before
    public void startDirectories() throws Exception
    {
        master = startDirectory();
        LdapServer.addPeople(master, 2);
        replica = startDirectory();
        LdapServer.addPeople(replica, 2);
        registry = startDirectory();
        registry.add("dn: cn=platform,cn=cproot", "objectClass: top", "cn: platform");
        registry.add("dn: cn=ped,cn=platform,cn=cproot", "objectClass: top", "cn: ped");
        registry.add("dn: " + SERVICES, "objectClass: CpPEDServices", "cn: services");
        registry.add("dn: cn=defaults,cn=ped,cn=platform,cn=cproot", "objectClass: CpPEDDefaultServices", "cn: defaults");
        // ldap1's password is stored encrypted with the {DES} tag and ldap2's as plain text; both
        // must read back as secret.
        registry.add(ldapHost("ldap1", master, StringCipher.getInstance().encryptString("secret", "{DES}"), "UPS", null));
        registry.add(ldapHost("ldap2", replica, "secret", "LOC", "ldap1"));
        registry.add("dn: cn=tel1," + SERVICES, "objectClass: CpPEDManagerTelnetConnection", "cn: tel1",
            "cpPEDHost: 127.0.0.1", "cpPEDManagerTelnetPort: 2323", "cpPEDManagerTelnetPassword: pw",
            "cpPEDServiceType: TEL", "cpVersion: 1.0");
    }

    @After
    public void stop()
    {
        registry.shutDown(true);
        master.shutDown(true);
        replica.shutDown(true);
    }

    /**
     * A registry with a single component, marked writable so the manager's creates, modifies and
     * deletes can reach it.
     */
    PEDManager manager()
    {
        Map global = new HashMap();
        global.put("net.cp.util.jndi.aggregate.component.factory.initial", LdapServer.LDAP_FACTORY);
        Map component = new HashMap();
        component.put(Context.PROVIDER_URL, LdapServer.url(registry));
        component.put("net.cp.util.jndi.aggregate.component.writable", "true");
        return new PEDManager(global, Collections.singleton(component));
    }

    @Test
    public void hostsAreNumberedReadModifiedAndDeleted() throws Exception
    {
        PEDManager ped = manager();
        ped.createPEDentry("EDMS", "host-a", "7001", "pw", "8001");
        ped.createPEDentry("EDMS", "host-b", "7002", "pw", "8002");
        // The per-type counter is kept on the services entry as type=count; two creates leave
        // EDMS=2, and the hosts are named EDMS1 and EDMS2.
        assertTrue(registry.getEntry(SERVICES).hasAttributeValue("cpPEDLastNumberAllocated", "EDMS=2"));
        try
        {
            // Same host and port as EDMS1, so the create must be refused.
            ped.createPEDentry("EDMS", "host-a", "7001", "pw", "8001");
            fail();
        }
        catch (PEDException expected)
        {
        }

        Set hosts = ped.getServiceHosts("EDMS");
        assertEquals(2, hosts.size());
        PEDTelnetHTTPHost first = (PEDTelnetHTTPHost) ped.getServiceHost("EDMS1");
        assertEquals("host-a", first.getHost());
        assertEquals(7001, first.getPort());
        assertEquals(8001, first.getHTTPPort());

        // tel1 has no HTTP port, so it must be read as the plain telnet host type.
        PEDTelnetHost telnet = (PEDTelnetHost) ped.getServiceHost("tel1");
        assertFalse(telnet instanceof PEDTelnetHTTPHost);
        assertEquals("1.0", telnet.getVersion());
        assertEquals(2323, telnet.getPort());

        ped.modifyPEDentry("EDMS1", "host-c", "7003", "pw", "8003");
        assertEquals("host-c", ped.getServiceHost("EDMS1").getHost());
        // The second modify changes only the HTTP port, from 8003 to 8004, so a change to one
        // field on its own must be written.
        ped.modifyPEDentry("EDMS1", "host-c", "7003", "pw", "8004");
        assertEquals(8004, ((PEDTelnetHTTPHost) ped.getServiceHost("EDMS1")).getHTTPPort());

        ped.setDefaultServiceHost("EDMS2", "EDMS");
        assertEquals("EDMS2", ped.getDefaultServiceHost("EDMS").getName());
        assertEquals("EDMS2", ((PEDServiceHost) ped.getDefaultServiceHosts().get("EDMS")).getName());

        // with no default yet, the first host becomes it, read with the port type asked for
        registry.add("dn: cn=user1," + SERVICES, "objectClass: CpPEDManagerTelnetConnection",
            "objectClass: CpPEDUserTelnetConnection", "cn: user1", "cpPEDHost: 127.0.0.1",
            "cpPEDManagerTelnetPort: 2323", "cpPEDManagerTelnetPassword: pw", "cpPEDUserTelnetPort: 2424",
            "cpPEDUserTelnetPassword: upw", "cpPEDServiceType: USR");
        // USR has no default yet, so user1 becomes it; USER_PORT selects the user telnet port,
        // 2424, rather than the manager port, 2323.
        assertEquals(2424, ped.getDefaultServiceHost("USR", PEDServiceHost.USER_PORT).getPort());

        ped.deletePEDentry("EDMS1");
        try
        {
            ped.getServiceHost("EDMS1");
            fail();
        }
        catch (PEDEntryNotExistsException expected)
        {
        }
    }

    @Test
    public void ldapHostsCarryTheirConnectionDetails() throws Exception
    {
        StringWriter warnings = new StringWriter();
        // Captures PEDLDAPHost's log output, so the warning about ldap2 can be checked at the end.
        Logger.getLogger(PEDLDAPHost.class).addAppender(new WriterAppender(new SimpleLayout(), warnings));

        PEDManager ped = manager();
        PEDLDAPHost ldap1 = (PEDLDAPHost) ped.getServiceHost("ldap1");
        assertEquals("secret", ldap1.getPassword());
        assertTrue(ldap1.isMaster());
        // The provider URL is built from the entry's host, port and base DN.
        assertEquals("ldap://127.0.0.1:" + master.getListenPort() + "/cn=cproot", ldap1.getProviderUrl());
        assertEquals("cn=admin", ldap1.getEnvironment(new HashMap()).get(Context.SECURITY_PRINCIPAL));

        PEDLDAPHost ldap2 = (PEDLDAPHost) ped.getServiceHost("ldap2");
        assertEquals("secret", ldap2.getPassword());
        assertFalse(ldap2.isMaster());
        assertEquals("ldap1", ldap2.getMasterName());
        // A warning naming ldap2 is expected; ldap2 is the host whose password is stored in plain
        // text.
        assertTrue(warnings.toString(), warnings.toString().contains("PED host ldap2"));
    }

    @Test
    public void aggregateFromTheRegistryWritesToTheMaster() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "net.cp.util.jndi.aggregate.AggregateDirContextFactory");
        env.put("net.cp.util.jndi.aggregate.component.factory.initial", LdapServer.LDAP_FACTORY);
        // The unindexed provider URL points at the replica, and writes through the aggregate must
        // still reach the master, ldap1.
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + replica.getListenPort() + "/cn=cproot");

        // the registry cannot be reached for the first context; the next one still finds it
        ServerSocket closed = new ServerSocket(0);
        // The port is closed right after being bound, so the first context finds no registry; its
        // failure is swallowed, and the next context, given the real registry, must still build.
        env.put(Context.PROVIDER_URL + ".0", "ldap://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        try
        {
            new InitialDirContext(env);
        }
        catch (Exception noComponents)
        {
        }
        env.put(Context.PROVIDER_URL + ".0", LdapServer.url(registry));
        DirContext ctx = new InitialDirContext(env);
        // Names are relative to cn=cproot, the base DN carried in the replica's URL.
        assertEquals("User 1", ctx.getAttributes("uid=u1,cn=people").get("cn").get());
        ctx.modifyAttributes("uid=u1,cn=people", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "new"));
        assertEquals("new", master.getEntry("uid=u1,cn=people,cn=cproot").getAttributeValue("sn"));
        // The replica keeps S1, so the write went only to the master.
        assertEquals("S1", replica.getEntry("uid=u1,cn=people,cn=cproot").getAttributeValue("sn"));
        ctx.close();
    }
}
