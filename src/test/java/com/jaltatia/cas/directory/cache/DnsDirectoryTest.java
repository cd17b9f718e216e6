/*
 * Runs two in-memory LDAP servers on fixed ports so that SRV records can point at them. The tests
 * check the order in which a name's SRV records come back. They check that a DirectoryService
 * built from an SRV name fails over past a dead target and fails when the name has no targets.
 * They also check that SRVRecordsConcurrentCache keeps records until their lifetime runs out, then
 * reloads them from DNS.
 */
package com.jaltatia.cas.directory.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.directory.DirectoryFactory;
import com.jaltatia.cas.directory.DirectoryService;
import com.jaltatia.cas.directory.DirectorySimpleConfig;
import com.jaltatia.cas.directory.DnsSrvRecord;
import com.jaltatia.cas.directory.LdapTestServer;
import com.jaltatia.cas.directory.common.LoadSRVRecordsFromDNS;
import com.jaltatia.cas.directory.common.SRVRecordStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Directories found by the SRV records dnsmasq serves (dnsmasq.conf), in front of in-memory LDAP servers on the
 * fixed ports 10389 and 10390; nothing listens on 10391.
 */
class DnsDirectoryTest {

    private static final String[] ATTRS = {"uid"};

    private static LdapTestServer first;
    private static LdapTestServer second;

    @BeforeAll
    static void start() throws Exception {
        first = new LdapTestServer(10389);
        second = new LdapTestServer(10390);
    }

    @AfterAll
    static void stop() {
        first.stop();
        second.stop();
    }

    /**
     * Reuses the first server's bind DN, password and people base DN; clearing the URL and
     * enabling DNS leaves the SRV name as the only way to reach a server.
     */
    private static DirectorySimpleConfig config(String srvName) {
        DirectorySimpleConfig config = first.config(LdapTestServer.PEOPLE_DN);
        config.setUrl(null);
        config.setLdapAddress(srvName);
        config.setDNSEnabled(true);
        return config;
    }

    /**
     * Keeps the set's own iteration order, so the order assertions below hold only if the returned
     * sets are ordered.
     */
    private static List<String> targets(Set<DnsSrvRecord> records) {
        return records.stream().map(r -> r.getServerAddress() + ":" + r.getPort()).collect(Collectors.toList());
    }

    @Test
    void recordsComeInPriorityThenWeightOrder() throws Exception {
        // For the dir name, the 10390 target comes ahead of 10389 and the unserved 10391 comes
        // last; the equal name's two targets are compared as a set, so their order is not checked.
        assertEquals(Arrays.asList("localhost:10390", "localhost:10389", "localhost:10391"),
                targets(new LoadSRVRecordsFromDNS(config("_ldap._tcp.dir.test.jaltatia")).findLDAPServersFromDNS()));
        assertEquals(new HashSet<>(Arrays.asList("localhost:10389", "localhost:10390")), new HashSet<>(
                targets(new LoadSRVRecordsFromDNS(config("_ldap._tcp.equal.test.jaltatia")).findLDAPServersFromDNS())));
    }

    @Test
    void searchFailsOverToTheNextServer() throws Exception {
        DirectorySimpleConfig config = config("_ldap._tcp.failover.test.jaltatia");
        DirectoryService service = DirectoryFactory.getDirectoryService(config);
        assertEquals(1, service.search("(uid=jdoe)", null, ATTRS).size());
        // After the search, the target ahead in order is DOWN and the one that answered is
        // RUNNING, so the failed attempt is recorded on the cached records.
        List<SRVRecordStatus> statuses = SRVRecords.getInstance().getSrvRecords(config).stream()
                .map(DnsSrvRecord::getConnectionStatus).collect(Collectors.toList());
        assertEquals(Arrays.asList(SRVRecordStatus.DOWN, SRVRecordStatus.RUNNING), statuses);
        service.testLdapConnection();

        DirectoryService dir = DirectoryFactory.getDirectoryService(config("_ldap._tcp.dir.test.jaltatia"));
        assertEquals(1, dir.search("(uid=cli)", null, ATTRS).size());

        // A name with no SRV targets makes both calls fail rather than return an empty result.
        DirectoryService empty = DirectoryFactory.getDirectoryService(config("_ldap._tcp.empty.test.jaltatia"));
        NamingException e = assertThrows(NamingException.class, () -> empty.search("(uid=jdoe)", null, ATTRS));
        assertTrue(e.getMessage().startsWith("Can't find an LDAP server"));
        assertThrows(NamingException.class, empty::testLdapConnection);
    }

    @Test
    void cacheAnswersUntilTheRecordsExpire() throws Exception {
        DirectorySimpleConfig config = config("_ldap._tcp.cache.test.jaltatia");
        Set<DnsSrvRecord> records = SRVRecords.getInstance().getSrvRecords(config);
        // The second call hands back the very same set, so it is served from the cache without a
        // new lookup.
        assertSame(records, SRVRecords.getInstance().getSrvRecords(config));

        // A one-slot array lets the anonymous subclass read a clock the test moves forward by
        // hand; reapCache is called directly rather than waiting on the executor.
        long[] now = {System.currentTimeMillis()};
        SRVRecordsConcurrentCache cache = new SRVRecordsConcurrentCache(new ScheduledThreadPoolExecutor(1), 3600000, 3600000) {
            @Override
            protected long getCurrentTime() {
                return now[0];
            }
        };
        String key = config.getLdapAddress();
        // Registering the config under the SRV name gives reapCache what it needs to query DNS
        // again for this key.
        cache.addDirectoryConfig(key, config);
        // The last argument, 60, acts as seconds of life: the reap at the unchanged clock keeps
        // this set, and the reap 61000 ms later replaces it with the two targets DNS serves for
        // the cache name.
        Set<DnsSrvRecord> stale = Collections.singleton(
                new DnsSrvRecord(0, 10, "10392", "stale.test.jaltatia", SRVRecordStatus.RUNNING, 60));
        cache.addRecords(key, stale);
        cache.reapCache();
        assertSame(stale, cache.getRecords(key));
        now[0] += 61000;
        cache.reapCache();
        assertEquals(Arrays.asList("localhost:10389", "localhost:10391"), targets(cache.getRecords(key)));

        // Probing marks 10389, where the first server listens, as RUNNING and 10391, where nothing
        // listens, as DOWN.
        cache.reloadConnectionStatus();
        assertEquals(Arrays.asList(SRVRecordStatus.RUNNING, SRVRecordStatus.DOWN), cache.getRecords(key).stream()
                .map(DnsSrvRecord::getConnectionStatus).collect(Collectors.toList()));
    }
}
