/*
 * Starts one in-memory LDAP server with its ldaps listener on port 10636. Creates the certificate
 * revocation tables in Cassandra by applying the store's initial upgrade steps. Then changes rows
 * of cert_revocation_server to see how a DirectoryService over ldaps reacts. The server, the
 * session factory and the table rows are shared by both tests. The second test's first search
 * expects success, so neither test may leave behind an 'LDAP'/'localhost' row marked not valid.
 */
package com.jaltatia.cas.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.certrevocation.dao.CertificateRevocationStore;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.UpgradeStep;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Over ldaps, a server whose certificate the revocation store (in Cassandra) marks not valid is refused. */
class SecureDirectoryTest {

    private static final String[] ATTRS = {"uid"};

    private static LdapTestServer ldap;
    private static SessionFactory sessionFactory;

    @BeforeAll
    static void start() throws Exception {
        // The ldaps port is fixed rather than free because the second test reaches the server only
        // through an SRV record, which names a fixed port.
        ldap = new LdapTestServer(0, 10636);
        sessionFactory = new SessionFactory("CAS_Common_Data");
        // The steps run in the order returned; without them the INSERT, UPDATE and DELETE
        // statements below have no table to work on.
        for (UpgradeStep step : CertificateRevocationStore.createInitialUpgradeSteps(sessionFactory, "1.0", "2.0")) {
            step.apply();
        }
    }

    @AfterAll
    static void stop() {
        ldap.stop();
    }

    private static void record(String cql) {
        sessionFactory.getSession().execute(cql);
    }

    @Test
    void revokedCertificateIsRefused() throws Exception {
        DirectorySimpleConfig config = ldap.config(LdapTestServer.PEOPLE_DN);
        config.setUrl(ldap.getSecureUrl());
        assertTrue(config.isSecure());
        // The service is built before any row exists, so the refusals below show that the
        // revocation row is read on each call, not when the service is made.
        DirectoryService service = DirectoryFactory.getDirectoryService(config);

        record("INSERT INTO cert_revocation_server (component, serverfqdn, certnotvalid) VALUES ('LDAP', 'localhost', true)");
        NamingException refused = assertThrows(NamingException.class, () -> service.search("(uid=jdoe)", null, ATTRS));
        assertEquals("LDAP certificate is revoked or not valid.", refused.getMessage());
        assertThrows(NamingException.class, service::testLdapConnection);

        // A row that is still present but has certnotvalid false lets calls through, just as no
        // row at all does further down.
        record("UPDATE cert_revocation_server SET certnotvalid = false WHERE component = 'LDAP' AND serverfqdn = 'localhost'");
        assertEquals(1, service.search("(uid=jdoe)", null, ATTRS).size());
        service.testLdapConnection();

        record("DELETE FROM cert_revocation_server WHERE component = 'LDAP' AND serverfqdn = 'localhost'");
        assertEquals(1, service.search("(uid=cli)", null, ATTRS).size());
    }

    @Test
    void dnsDiscoveredServerIsCheckedByItsOwnName() throws Exception {
        DirectorySimpleConfig config = ldap.config(LdapTestServer.PEOPLE_DN);
        config.setUrl(null);
        config.setSecure(true);
        config.setLdapAddress("_ldap._tcp.secure.test.jaltatia");
        config.setDNSEnabled(true);
        DirectoryService service = DirectoryFactory.getDirectoryService(config);
        assertEquals(1, service.search("(uid=jdoe)", null, ATTRS).size());
        service.testLdapConnection();

        // The row names 'localhost', the target of the SRV record, not the SRV name itself, so the
        // check uses the host found through DNS.
        record("INSERT INTO cert_revocation_server (component, serverfqdn, certnotvalid) VALUES ('LDAP', 'localhost', true)");
        try {
            NamingException refused = assertThrows(NamingException.class, () -> service.search("(uid=jdoe)", null, ATTRS));
            assertEquals("LDAP certificate is revoked or not valid.", refused.getMessage());
            assertThrows(NamingException.class, service::testLdapConnection);
        } finally {
            record("DELETE FROM cert_revocation_server WHERE component = 'LDAP' AND serverfqdn = 'localhost'");
        }
    }
}
