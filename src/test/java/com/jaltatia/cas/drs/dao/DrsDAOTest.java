/*
 * Exercises DrsDAOImpl against a PostgreSQL fixture that DrsDatabase reloads before every test;
 * some tests change rows with DrsDatabase.execute. The tests cover counts and login names of users
 * changed since a given time, and SMGR user objects built from SQL where-clause fragments. They
 * also cover status and health rows, session manager instances, contact events in a time window,
 * user community moves and failed users. Lookups from a handle or email to a login name are tested
 * too. Several DAO methods have an overload taking a Connection from ConnectionPoolImpl, and the
 * tests call both forms.
 */
package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.drs.common.AADSContactData;
import com.jaltatia.cas.drs.common.AsmInstance;
import com.jaltatia.cas.drs.common.KeySpaceInfo;
import com.jaltatia.cas.drs.common.SMGRDataObject;
import com.jaltatia.cas.drs.common.SMGRHandleData;
import com.jaltatia.cas.drs.common.UpdatedContactData;
import com.jaltatia.cas.drs.dao.connection.ConnectionPoolImpl;
import com.jaltatia.cas.drs.dao.impl.DrsDAOImpl;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DrsDAOImpl against PostgreSQL through the JNDI data source. */
class DrsDAOTest {

    /**
     * Milliseconds since the epoch for the cutoff, read in the JVM's default time zone, since
     * Timestamp.valueOf parses local time.
     */
    private static final long FEB_2026 = Timestamp.valueOf("2026-02-01 00:00:00").getTime();

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own DAO.
     */
    private final DrsDAO dao = new DrsDAOImpl();

    @BeforeEach
    void loadData() throws Exception {
        DrsDatabase.reload();
    }

    /**
     * Keys each handle as type/subtype, so handles with an empty subtype end in a slash, as in
     * cmExtension/; a repeated key keeps the last value.
     */
    private static Map<String, String> handles(SMGRDataObject user) {
        Map<String, String> handles = new HashMap<>();
        user.getHandleData().forEach(h -> handles.put(h.getHandleType() + "/" + h.getHandleSubType(), h.getValue()));
        return handles;
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated login name, so these assertions
     * also require unique logins.
     */
    private static Map<String, SMGRDataObject> byLogin(List<SMGRDataObject> users) {
        return users.stream().collect(Collectors.toMap(SMGRDataObject::getSmgrLoginName, u -> u));
    }

    @Test
    void changedUsers() throws Exception {
        // From time 0 all three users count; from the cutoff only two do.
        assertEquals(3, dao.getUserCount(0));
        assertEquals(2, dao.getUserCount(FEB_2026));
        // The last argument is the since-time, as in getUserCount. The middle one skips rows: with
        // 1, only one of the two users changed since the cutoff remains.
        assertEquals(3, dao.getLoginNamesForUpdatedUsers(10, 0, 0).size());
        assertEquals(new HashSet<>(Arrays.asList("bob@example.com", "carol@example.com")),
                new HashSet<>(dao.getLoginNamesForUpdatedUsers(10, 0, FEB_2026)));
        assertEquals(1, dao.getLoginNamesForUpdatedUsers(10, 1, FEB_2026).size());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), dao.getCSUserIdListForUpdatedUsers(0));
        // This method and getLatestUpdatedTime work on small time values such as 2500 and 3000,
        // not on the millisecond cutoff.
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), dao.getCSUserIdListForUpdatedUsers(2500));
        assertEquals(3000, dao.getLatestUpdatedTime());
    }

    @Test
    void smgrUserData() throws Exception {
        // The argument is a where-clause fragment; carol is named in it but is not returned.
        Map<String, SMGRDataObject> users =
                byLogin(dao.retrieveSMGRData("loginname in ('alice@example.com','bob@example.com','carol@example.com')"));
        assertEquals(users.keySet(), new HashSet<>(Arrays.asList("alice@example.com", "bob@example.com")));
        SMGRDataObject alice = users.get("alice@example.com");
        assertEquals("Alice", alice.getFirstName());
        assertEquals("+15553333", alice.getFaxNumber());
        assertEquals("ESM1", alice.getImGateway());
        assertEquals("+15551111", alice.getPhoneNumberList().get(0).getMobilePhone());
        assertEquals("Denver", alice.getAddressList().get(0).getLocalityName());
        assertEquals("ha1alicee164", alice.getCredentialMap().get("sip-e164-password"));
        Map<String, String> aliceHandles = handles(alice);
        assertEquals("+15550001@example.com", aliceHandles.get("sip/e164"));
        assertFalse(aliceHandles.containsKey("smtp/msexchange"), "a handle of another comm profile is left out");
        // Server addresses, the CM extension and the csuserid come back as handles with an empty
        // subtype, alongside the real sip handles.
        assertEquals("4001", aliceHandles.get("cmExtension/"));
        assertEquals("cm1.example.com", aliceHandles.get("primaryCMAddress/"));
        assertEquals("cm2.example.com", aliceHandles.get("secondaryCMAddress/"));
        assertEquals("sm1.example.com", aliceHandles.get("primarySMAddress/"));
        assertEquals("sm2.example.com", aliceHandles.get("secondarySMAddress/"));
        assertEquals("1", aliceHandles.get("csuserid/"));
        assertEquals("sm2.example.com", handles(users.get("bob@example.com")).get("primarySMAddress/"));

        // A clause on handle type, run on a pooled connection, returns the same users.
        assertEquals(users.keySet(), byLogin(dao.retrieveSMGRData("handletype = 'sip'",
                ConnectionPoolImpl.getInstance().getConnection())).keySet());
        Map<String, SMGRDataObject> withConference =
                byLogin(dao.retrieveSMGRDataWithConferenceDetails("department in ('Sales','Support')"));
        assertEquals("bridge1", withConference.get("alice@example.com").getConferenceDetails().get(0).getBridge());
        assertEquals("mp2", withConference.get("bob@example.com").getConferenceDetails().get(0).getModeratorPin());
        assertEquals(users.keySet(), byLogin(dao.retrieveSMGRDataForAllQuery("loginname like '%example.com'", 0, 10)).keySet());
        assertEquals(Collections.singleton("bob@example.com"),
                byLogin(dao.retrieveSMGRDataForEnhancedSearchQuery("surname = 'Brown'", 0, 10)).keySet());
        // An empty clause yields an empty list, not every user.
        assertTrue(dao.retrieveSMGRData("").isEmpty());

        // The apostrophe is doubled inside the SQL literal. The row goes straight into the staging
        // tables, and the query below must still return the login with its single quote.
        DrsDatabase.execute("INSERT INTO aads_all_attribute_values VALUES ('o''neil@example.com');"
                + "INSERT INTO aads_staging_data (loginname, isdeleted, defaultcommprofile, handlejson, phonejson, localityjson)"
                + " VALUES ('o''neil@example.com', false, true, '[]', '[]', '[]')");
        assertEquals(Collections.singleton("o'neil@example.com"),
                byLogin(dao.retrieveSMGRDataForAllQuery("loginname like 'o%'", 0, 0)).keySet());
    }

    @Test
    void unreadableHandleJsonLeavesTheUserWithoutHandles() throws Exception {
        // A new object starts with an empty handle list, not null.
        assertTrue(new SMGRDataObject().getHandleData().isEmpty());
        // With unreadable handle JSON, the user still loads with its name and the cmExtension
        // handle, and its contact event still carries its SM address.
        DrsDatabase.execute("UPDATE aads_staging_data SET handlejson = 'not json' WHERE loginname = 'bob@example.com'");
        SMGRDataObject bob = dao.retrieveSMGRData("loginname = 'bob@example.com'").get(0);
        assertEquals("Bob", bob.getFirstName());
        assertEquals("4002", handles(bob).get("cmExtension/"));
        assertEquals("sm2.example.com", dao.getAADSContactEventData(1500, 3500).getMapLoginNameAADSContactData()
                .get("bob@example.com").getPrimarySMAddress());
    }

    @Test
    void statusAndHealth() throws Exception {
        assertEquals("COMPLETED", dao.findCurrentDRSStatus());
        assertEquals("COMPLETED", dao.findCurrentDRSStatus(ConnectionPoolImpl.getInstance().getConnection()));
        assertEquals("HEALTHY", dao.findDrsHealth().getHealthStatus());
        assertEquals(1700000000000L, dao.findDrsHealth().getHealthUpdateTime());
        assertTrue(dao.checkIfProstgresIsUp());
        assertEquals("true", dao.fetchDataStorageClustering(ConnectionPoolImpl.getInstance().getConnection()));
        // With these three tables emptied, each lookup returns null instead of throwing.
        DrsDatabase.execute("DELETE FROM aads_sync_status; DELETE FROM aads_drs_health_status; DELETE FROM asmprovparm");
        assertNull(dao.findCurrentDRSStatus());
        assertNull(dao.findDrsHealth());
        assertNull(dao.fetchDataStorageClustering(ConnectionPoolImpl.getInstance().getConnection()));
    }

    @Test
    void sessionManagerInstances() throws Exception {
        // Results are keyed by the requested id. Id 1 has instances 1 and 2, so id 2 must have
        // exactly one for ids 1 and 2 to sum to three.
        Map<Long, List<AsmInstance>> instances = dao.findAsmInstances(Arrays.asList(1L, 2L, 3L));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)),
                instances.get(1L).stream().map(AsmInstance::getAsmInstanceId).collect(Collectors.toSet()));
        assertEquals("sm2-mgmt.example.com", instances.get(2L).get(0).getMgmtAccessPointHostName());
        assertEquals(3, dao.findAsmInstances(Arrays.asList(1L, 2L), ConnectionPoolImpl.getInstance().getConnection())
                .values().stream().mapToInt(List::size).sum());
        // The AADS host names are given as a list; here the match yields the sm1 instance, and a
        // list with no known host gives null.
        AsmInstance aads = dao.findAsmDetailsForAADS(Arrays.asList("aads2.example.com", "aads1.example.com"));
        assertEquals("sm1-mgmt.example.com", aads.getMgmtAccessPointHostName());
        assertEquals("sm1.example.com", aads.getAssetIp());
        assertNull(dao.findAsmDetailsForAADS(Arrays.asList("x.example.com", "y.example.com"),
                ConnectionPoolImpl.getInstance().getConnection()));
    }

    @Test
    void contactEvents() throws Exception {
        // Events are read for the window 1500 to 3500; the window 4000 to 5000 holds none and
        // gives an empty map.
        UpdatedContactData events = dao.getAADSContactEventData(1500, 3500);
        assertEquals(new HashSet<>(Arrays.asList("bob@example.com", "carol@example.com")),
                events.getMapLoginNameAADSContactData().keySet());
        // A handle appears both bare and with its domain, and the bare form maps back to the
        // login.
        assertTrue(events.getListOfHandle().containsAll(Arrays.asList("+15550002", "+15550002@example.com")));
        assertEquals("bob@example.com", events.getMapHandleToLoginName().get("+15550002"));
        AADSContactData bob = events.getMapLoginNameAADSContactData().get("bob@example.com");
        assertEquals(2L, bob.getCsUserId());
        assertEquals("sm2.example.com", bob.getPrimarySMAddress());
        assertEquals("cm1.example.com", bob.getPrimaryCMAddress());
        AADSContactData carol = events.getMapLoginNameAADSContactData().get("carol@example.com");
        // A deleted user still appears in the events, but without SM addresses.
        assertTrue(carol.isDeleted());
        assertNull(carol.getPrimarySMAddress());
        assertNull(carol.getSecondarySMAddress());
        assertTrue(dao.getAADSContactEventData(4000, 5000).getMapLoginNameAADSContactData().isEmpty());

        // Both tables change together, so the stored login case is kept as the map key and the
        // server addresses still join to it.
        DrsDatabase.execute("UPDATE csuser SET loginname = 'Bob@Example.com' WHERE id = 2;"
                + "UPDATE aads_staging_data SET loginname = 'Bob@Example.com' WHERE csuser_original_id = 2");
        AADSContactData upperCaseBob = dao.getAADSContactEventData(1500, 3500).getMapLoginNameAADSContactData().get("Bob@Example.com");
        assertEquals("sm2.example.com", upperCaseBob.getPrimarySMAddress());
        assertEquals("cm1.example.com", upperCaseBob.getPrimaryCMAddress());
    }

    @Test
    void userCommunityMoves() throws Exception {
        Map<Long, List<KeySpaceInfo>> moves = dao.findUserCommunityInfo();
        // Community 1 lists unique ids 1 and 2 in that order. Its first move has no old instances
        // and new instances 1 and 2, while community 2's first move starts from instance 2.
        assertEquals(Arrays.asList(1L, 2L),
                moves.get(1L).stream().map(KeySpaceInfo::getUniqueId).collect(Collectors.toList()));
        assertEquals(Collections.emptyList(), moves.get(1L).get(0).getOldAsmInstances());
        assertEquals(Arrays.asList(1L, 2L), moves.get(1L).get(0).getNewAsmInstances());
        assertEquals(Arrays.asList(2L), moves.get(2L).get(0).getOldAsmInstances());
        assertTrue(dao.isUserCommunityChanged(2));
        // Deleting community 3 turns isUserCommunityChanged(2) false while
        // isUserCommunityChanged(1) stays true.
        dao.deleteUserCommunities(Arrays.asList(3L));
        assertFalse(dao.isUserCommunityChanged(2));
        assertTrue(dao.isUserCommunityChanged(1));
    }

    @Test
    void failedAndDeletedUsers() throws Exception {
        // A login with an apostrophe is stored and read back intact; the argument of
        // getFailedUsers caps the size of the returned set.
        dao.saveFailedUser("x@example.com");
        dao.saveFailedUser("o'neil@example.com");
        assertEquals(new HashSet<>(Arrays.asList("x@example.com", "o'neil@example.com")), dao.getFailedUsers(10));
        assertEquals(1, dao.getFailedUsers(1).size());
        dao.deleteFailedUsers(Collections.singleton("o'neil@example.com"));
        assertEquals(Collections.singleton("x@example.com"), dao.getFailedUsers(10));

        Set<String> logins = new HashSet<>(Arrays.asList("alice@example.com", "carol@example.com", "nobody@example.com"));
        // Only logins that have staging data are returned; an empty input set gives null, not an
        // empty set.
        assertEquals(Collections.singleton("alice@example.com"), dao.getLogInNameInStagingData(logins));
        assertNull(dao.getLogInNameInStagingData(Collections.emptySet()));
        // Removing deleted users' data drops the staging row behind handle +15550003, while
        // alice's handle still resolves.
        dao.deleteDataForDeletedUser();
        assertNull(dao.getLogInNameFromHandleAADSStagingData("+15550003"));
        assertEquals("alice@example.com", dao.getLogInNameFromHandleAADSStagingData("+15550001"));
    }

    @Test
    void loginNameLookups() throws Exception {
        // A login is found from a private email, a SIP handle with its domain or a bare numeric
        // handle; the same number under another domain finds nothing.
        assertEquals("alice@example.com", dao.getSMGRLoginName("alice.private@example.org"));
        assertEquals("bob@example.com", dao.getSMGRLoginName("+15550002@example.com"));
        assertEquals("alice@example.com", dao.getSMGRLoginName("1234567"));
        assertNull(dao.getSMGRLoginName("+15550002@other.example.com"));
        assertEquals("bob@example.com", dao.getLogInNameFromHandleAADSStagingData("+15550002"));
        assertEquals("4001", dao.findCMExension("alice@example.com"));
        assertEquals("4002", dao.findCMExension("bob@example.com"));
        // An unknown login, here one with an apostrophe, gives null rather than an error.
        assertNull(dao.findCMExension("o'brien@example.com"));
    }
}
