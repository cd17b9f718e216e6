package com.jaltatia.cas.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.net.InetAddress;

/**
 * The tests' LDAP server: UnboundID's in-memory directory server on free local ports, ldap and ldaps, loaded from
 * directory.ldif. The ldaps listener's self-signed certificate for localhost (ldap-test.p12) is the test JVM's trust
 * store (set in the pom).
 */
public final class LdapTestServer {

    public static final String BASE_DN = "dc=example,dc=com";
    public static final String PEOPLE_DN = "ou=people," + BASE_DN;
    public static final String BIND_DN = "cn=admin," + BASE_DN;
    public static final String BIND_PASSWORD = "secret";

    private final InMemoryDirectoryServer server;

    public LdapTestServer() throws Exception {
        // Both listeners on free ports.
        this(0);
    }

    /** A server whose ldap listener is on the given port (0 for a free one). */
    public LdapTestServer(int ldapPort) throws Exception {
        this(ldapPort, 0);
    }

    /** A server whose ldap and ldaps listeners are on the given ports (0 for a free one), with the given interceptors. */
    public LdapTestServer(int ldapPort, int ldapsPort, InMemoryOperationInterceptor... interceptors) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        for (InMemoryOperationInterceptor interceptor : interceptors) {
            config.addInMemoryOperationInterceptor(interceptor);
        }
        // Lets clients bind as BIND_DN with BIND_PASSWORD without an entry for it in the LDIF.
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        // getPath() of a resource URL names a usable file only when the resource sits unpacked on
        // the classpath; the key pair is under alias ldap.
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(getClass().getResource("/ldap-test.p12").getPath(),
                "changeit".toCharArray(), "PKCS12", "ldap"), new TrustAllTrustManager());
        // Loopback only; the listener names "ldap" and "ldaps" are what getListenPort looks up
        // below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), ldapPort, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), ldapsPort,
                        serverSsl.createSSLServerSocketFactory(), new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory()));
        server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before the import.
        server.importFromLDIF(true, getClass().getResource("/directory.ldif").getPath());
        // Listening starts after the import, so no client sees a partly loaded directory.
        server.startListening();
    }

    public InMemoryDirectoryServer getServer() {
        return server;
    }

    public String getUrl() {
        // Written as localhost, the name the ldaps certificate is for and the revocation rows are
        // keyed by.
        return "ldap://localhost:" + server.getListenPort("ldap");
    }

    public String getSecureUrl() {
        return "ldaps://localhost:" + server.getListenPort("ldaps");
    }

    /** A caller's configuration of this directory: URL, bind DN and password, uid attribute and base DN. */
    public DirectorySimpleConfig config(String baseDn) {
        DirectorySimpleConfig config = new DirectorySimpleConfig();
        config.setDirectoryId("test");
        config.setUrl(getUrl());
        config.setBindDN(BIND_DN);
        config.setBindCredential(BIND_PASSWORD);
        config.setUidAttributeID("uid");
        config.setBaseCtxDN(baseDn);
        return config;
    }

    public void stop() {
        // true also closes open client connections.
        server.shutDown(true);
    }
}
