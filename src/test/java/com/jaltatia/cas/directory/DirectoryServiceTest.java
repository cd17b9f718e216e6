/*
 * Runs the service against an LdapTestServer that is started before each test and stopped after
 * it, so uploads never leak between tests. The seeded data has five inetOrgPerson entries under
 * the people DN, three of them in the sales department. The tests cover searches with limits,
 * caller-driven paging with cookies, retry of a failed page, lookups by uid and DN, connection
 * checks and user upload.
 */
package com.jaltatia.cas.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DirectoryServiceJndiImpl, built through DirectoryFactory, against an LDAP server. */
class DirectoryServiceTest {

    private static final String[] ATTRS = {"uid", "mail", "cn"};

    private LdapTestServer ldap;
    private DirectoryService service;

    @BeforeEach
    void start() throws Exception {
        ldap = new LdapTestServer();
        // Rooted at the people DN, so searches see only person entries.
        service = DirectoryFactory.getDirectoryService(ldap.config(LdapTestServer.PEOPLE_DN));
    }

    @AfterEach
    void stop() {
        ldap.stop();
    }

    private static Set<String> uids(Iterable<ResultObject> results) {
        // Looks up UID while the search asked for uid, which works only because result attributes
        // are matched case-insensitively.
        return StreamSupport.stream(results.spliterator(), false).map(r -> (String) r.getAttributeValueAtIndex("UID", 0))
                .collect(Collectors.toSet());
    }

    @Test
    void searchPagesThroughAllEntries() throws Exception {
        // The {0} in the filter is filled from the argument array.
        DirectoryResults sales = service.search("(departmentNumber={0})", new Object[] {"sales"}, ATTRS);
        assertEquals(new HashSet<>(Arrays.asList("jdoe", "bwong", "cli")), uids(sales));
        ResultObject anyone = sales.iterator().next();
        assertTrue(((String) anyone.getAttributeValueAtIndex("Mail", 0)).endsWith("@example.com"));

        // With no limit, all five entries come back.
        assertEquals(5, service.search("(objectClass=inetOrgPerson)", null, ATTRS).size());
        // the limit is checked after each page of 2: the search stops after the page that reaches it
        assertEquals(4, service.search("(objectClass=inetOrgPerson)", null, ATTRS, 3).size());
        // Yet a limit of 1 gives exactly one entry, not a full page.
        assertEquals(1, service.search("(objectClass=inetOrgPerson)", null, ATTRS, 1).size());
        // A base DN with no entry gives an empty result rather than an exception.
        assertTrue(service.search("(uid=*)", "ou=nowhere," + LdapTestServer.BASE_DN, 2, null, ATTRS, 0).isEmpty());
    }

    @Test
    void searchByUid() throws Exception {
        Set<String> attrs = new HashSet<>(Arrays.asList(ATTRS));
        // A match comes back with its full DN; an unknown uid gives null.
        assertEquals("uid=jdoe,ou=people,dc=example,dc=com", service.searchByUid("jdoe", attrs, false).getDn());
        assertNull(service.searchByUid("nobody", attrs, false));

        // The {2} in the base DN is filled from the principal's realm, so bwong@example searches
        // under dc=example and EXAMPLE\cli under dc=EXAMPLE.
        DirectorySimpleConfig config = ldap.config("ou=people,dc={2},dc=com");
        config.setActiveUsersFilter("(employeeType=active)");
        config.setAdditionalFilter("(departmentNumber=sales)");
        DirectoryService realms = DirectoryFactory.getDirectoryService(config);
        assertNotNull(realms.searchByUid("bwong@example", attrs, false));
        assertNotNull(realms.searchByUid("EXAMPLE\\cli", attrs, true));
        // Passing true applies the active-users filter, which this entry fails.
        assertNull(realms.searchByUid("bwong@example", attrs, true), "inactive");
        // With true, the additional filter applies too, and this entry falls outside it.
        assertNull(realms.searchByUid("asmith@example", attrs, true), "not in the additional filter");
        // A uid with no realm leaves {2} in the base DN, so the search fails with a
        // NamingException.
        assertThrows(NamingException.class, () -> realms.searchByUid("jdoe", attrs, false));
    }

    @Test
    void searchByDn() throws Exception {
        String dn = "uid=asmith," + LdapTestServer.PEOPLE_DN;
        assertEquals(Set.of("asmith"), uids(service.searchByDn(dn, null, null, ATTRS, 0)));
        // Retrying with a (mail=*) filter still finds the one entry at that DN.
        assertEquals(Set.of("asmith"), uids(service.searchByDnWithRetry(dn, "(mail=*)", null, ATTRS, 0, 2)));
        // A DN with no entry gives an empty result, not an error.
        assertTrue(service.searchByDnWithRetry("uid=nobody," + LdapTestServer.PEOPLE_DN, null, null, ATTRS, 0, 2).isEmpty());
    }

    @Test
    void callerDrivenPaging() throws Exception {
        DirectoryResults results = new DirectoryResults();
        LdapContext ctx = service.getInitialContext(null);
        // The first call passes no cookie and false; each later call passes back the last cookie
        // with true, until an empty cookie marks the end.
        byte[] cookie = service.search(ATTRS, "(objectClass=inetOrgPerson)", null, false, results, ctx, 0, null);
        int pages = 1;
        while (cookie.length > 0) {
            cookie = service.search(ATTRS, "(objectClass=inetOrgPerson)", null, true, results, ctx, 0, cookie);
            pages++;
        }
        assertEquals(5, results.size());
        // Five entries in pages of two take three calls: two, two, then one.
        assertEquals(3, pages);
        // The one context served every page and is closed only after the last.
        service.closeContext(ctx);

        DirectoryResults retried = new DirectoryResults();
        LdapContext retryCtx = service.getInitialContext(null);
        byte[] next = service.searchWithRetry(ATTRS, "(uid=jdoe)", null, false, retried, retryCtx, 0, null, 1);
        // One match fits in the first page, so the cookie is empty at once.
        assertEquals(0, next.length);
        assertEquals(Set.of("jdoe"), uids(retried));
        service.closeContext(retryCtx);
    }

    @Test
    void pageRetriedOnANewConnectionReadsAllEntries() throws Exception {
        AtomicInteger pagedSearches = new AtomicInteger();
        // The interceptor counts only requests that carry the paged-results control and fails the
        // second of them once with UNAVAILABLE.
        LdapTestServer unavailableOnce = new LdapTestServer(0, 0, new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                if (request.getRequest().hasControl(SimplePagedResultsControl.PAGED_RESULTS_OID)
                        && pagedSearches.incrementAndGet() == 2) {
                    throw new LDAPException(ResultCode.UNAVAILABLE, "busy with another page");
                }
            }
        });
        // The finally block stops this extra server even when an assertion fails, since the
        // @AfterEach stops only the shared one.
        try {
            DirectoryService retrying = DirectoryFactory.getDirectoryService(unavailableOnce.config(LdapTestServer.PEOPLE_DN));
            DirectoryResults results = new DirectoryResults();
            LdapContext ctx = retrying.getInitialContext(null);
            // One retry is allowed per call, so the failed second page is read again.
            byte[] cookie = retrying.searchWithRetry(ATTRS, "(objectClass=inetOrgPerson)", null, false, results, ctx, 0, null, 1);
            while (cookie.length > 0) {
                cookie = retrying.searchWithRetry(ATTRS, "(objectClass=inetOrgPerson)", null, true, results, ctx, 0, cookie, 1);
            }
            retrying.closeContext(ctx);
            assertEquals(5, results.size());
            // Five distinct uids show that, after the retry, no page was lost or read twice.
            assertEquals(5, uids(results).size());
        } finally {
            unavailableOnce.stop();
        }
    }

    @Test
    void testLdapConnection() throws Exception {
        // Returns without error while the server runs.
        service.testLdapConnection();
        DirectorySimpleConfig config = ldap.config(LdapTestServer.PEOPLE_DN);
        int closedPort;
        // The port is bound and then released, so nothing listens on it and the connection check
        // must throw NamingException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        config.setUrl("ldap://localhost:" + closedPort);
        assertThrows(NamingException.class, () -> DirectoryFactory.getDirectoryService(config).testLdapConnection());
    }

    private static List<Attribute> person(String uid, String mail, String cn) {
        BasicAttribute objectClass = new BasicAttribute("objectClass", "inetOrgPerson");
        objectClass.add("organizationalPerson");
        objectClass.add("person");
        objectClass.add("top");
        // departmentNumber is given a null value alongside the filled attributes.
        return Arrays.asList(objectClass, new BasicAttribute("uid", uid), new BasicAttribute("mail", mail),
                new BasicAttribute("cn", cn), new BasicAttribute("sn", cn), new BasicAttribute("departmentNumber", null));
    }

    @Test
    void uploadUsers() throws Exception {
        DirectorySimpleConfig config = ldap.config(LdapTestServer.PEOPLE_DN);
        // The roles context gives the upload the place where the USERS group it fills is found.
        config.setRolesCtxDN("ou=roles," + LdapTestServer.BASE_DN);
        DirectoryService uploader = DirectoryFactory.getDirectoryService(config);
        Map<String, List<Attribute>> users = new LinkedHashMap<>();
        String eve = "uid=eve," + LdapTestServer.PEOPLE_DN;
        String fay = "uid=fay," + LdapTestServer.PEOPLE_DN;
        String jdoe = "uid=jdoe," + LdapTestServer.PEOPLE_DN;
        users.put(eve, person("eve", "eve@example.com", "Eve"));
        users.put(fay, person("fay", "fay@example.com", "Fay"));
        // This DN is already seeded, so the upload meets an existing entry as well as new ones.
        users.put(jdoe, person("jdoe", "jdoe@example.com", "Johnny Doe"));
        uploader.uploadUsers(users, "Welcome1");

        try (LDAPConnection connection = ldap.getServer().getConnection()) {
            // Both binds succeed only if the upload set the shared password, on the new entry and
            // on the existing one alike.
            connection.bind(eve, "Welcome1");
            connection.bind(jdoe, "Welcome1");
        }
        Entry roles = ldap.getServer().getEntry("cn=USERS,ou=roles," + LdapTestServer.BASE_DN);
        // The group lists every uploaded DN, the existing one included.
        assertEquals(new HashSet<>(Arrays.asList(jdoe, eve, fay)), new HashSet<>(Arrays.asList(roles.getAttributeValues("member"))));
        // The existing entry's cn now holds the uploaded value.
        assertEquals("Johnny Doe", ldap.getServer().getEntry(jdoe).getAttributeValue("cn"));
        // Five seeded plus two new gives 7, so the existing entry was updated, not duplicated.
        assertEquals(7, service.search("(objectClass=inetOrgPerson)", null, ATTRS).size());
    }
}
