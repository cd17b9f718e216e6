/*
 * Tests the PostgreSQL reader of PPM contacts against drs_test, which DrsDatabase reloads before
 * every test. Each test therefore starts from the shipped schema and data, and rows a test inserts
 * or deletes are gone for the next. The tests cover contact-list members and private contacts per
 * user, merging several rows into one contact, the cut-off filter, and making sure a failing query
 * leaves no session open.
 */
package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.drs.common.ContactPhoneData;
import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.dao.impl.PPMPostgressDataStoreImpl;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PPM contacts (contact-list members and private contacts) read from SMGR. */
class PPMPostgressDataStoreTest {

    /**
     * JUnit builds a new test instance per method by default, so each test gets its own store.
     */
    private final PPMPostgressDataStore store = new PPMPostgressDataStoreImpl();

    @BeforeEach
    void loadData() throws Exception {
        DrsDatabase.reload();
    }

    @Test
    void contactsOfUsers() throws Exception {
        Map<Long, PPMData> all = store.getPPMData(0, 10, null).stream()
                .collect(Collectors.toMap(PPMData::getCsUserId, d -> d));
        assertEquals(2, all.size());
        Map<Long, PPMContact> aliceContacts = all.get(1L).getContactList().stream()
                .collect(Collectors.toMap(PPMContact::getCsContactId, c -> c));
        assertEquals("alice@example.com", all.get(1L).getCsUserLoginName());
        PPMContact bob = aliceContacts.get(2L);
        assertEquals("Bob Brown", bob.getDisplayName());
        assertEquals("bob", bob.getUserName());
        assertTrue(bob.isBuddy());
        assertEquals("Bob work", bob.getPhoneData().get(0).getLabel1());
        assertTrue(bob.getPhoneData().get(0).isSpeedDialEnabled());
        PPMContact dan = aliceContacts.get(201L);
        assertEquals("Dan", dan.getFirstName());
        assertEquals("met at the fair", dan.getNotes());
        assertEquals("mobile", dan.getPhoneData().get(0).getCategory());
        assertEquals("Alice", all.get(2L).getContactList().get(0).getFirstName());

        // The cut-off is compared against the users' data, so only bob remains after it and no one
        // remains after the later one.
        List<PPMData> since = store.getPPMData(0, 10, "2026-02-01");
        assertEquals(1, since.size());
        assertEquals("bob@example.com", since.get(0).getCsUserLoginName());
        assertTrue(store.getPPMData(0, 10, "2027-01-01").isEmpty());
        assertTrue(bob.getEndPointData().isEmpty());
    }

    /**
     * The toMap call throws on a duplicate contact id, so this also asserts that the store merges
     * several rows for one contact into one entry.
     */
    private static Map<Long, PPMContact> contactsOf(List<PPMData> data, long userId) {
        return data.stream().filter(d -> d.getCsUserId() == userId).flatMap(d -> d.getContactList().stream())
                .collect(Collectors.toMap(PPMContact::getCsContactId, c -> c));
    }

    private static Set<String> labels(PPMContact contact) {
        return contact.getPhoneData().stream().map(ContactPhoneData::getLabel1).collect(Collectors.toSet());
    }

    @Test
    void contactsOfSeveralRowsAndLists() throws Exception {
        // These inserts give Bob and Dan a second row each, and put Carol in lists 101 and 102, so
        // both user 1 and user 2 end up with Carol.
        DrsDatabase.execute("INSERT INTO cscontactlistmember VALUES (101, 2, 'Bob mobile', 'Bob', false, true),"
                + " (101, 3, 'Carol work', 'Carol', false, false), (102, 3, 'Carol home', 'Carol', false, false);"
                + "INSERT INTO cscontactaddress VALUES (201, NULL, 1, '+15558888', 'Dan second', 'Dan')");
        List<PPMData> data = store.getPPMData(0, 10, null);
        assertEquals(Set.of("Bob work", "Bob mobile"), labels(contactsOf(data, 1).get(2L)));
        assertEquals(Set.of("Dan mobile", "Dan second"), labels(contactsOf(data, 1).get(201L)));
        assertEquals("Dan", contactsOf(data, 1).get(201L).getFirstName());
        assertEquals("Carol", contactsOf(data, 1).get(3L).getFirstName());
        assertEquals("Carol", contactsOf(data, 2).get(3L).getFirstName());

        // With every list member gone, only Dan's private contact, id 201, is left for alice.
        DrsDatabase.execute("DELETE FROM cscontactlistmember");
        data = store.getPPMData(0, 10, null);
        assertEquals(Set.of(201L), contactsOf(data, 1).keySet());
    }

    @Test
    void failedUserQueryReleasesItsConnection() throws Exception {
        long before = openConnections();
        // The invalid date string makes the user query fail inside the store.
        assertThrows(CommonDataStoreException.class, () -> store.getPPMData(0, 10, "not a date"));
        long after = openConnections();
        // Polls up to 50 times at 100 ms, about five seconds, so a session that is still shutting
        // down has time to leave pg_stat_activity.
        for (int i = 0; i < 50 && after > before; i++) {
            Thread.sleep(100);
            after = openConnections();
        }
        // a closing session of an earlier test may still count in before, never a new one in after
        assertTrue(after <= before, after + " sessions after, " + before + " before");
    }

    /**
     * The query runs on a connection of its own, which appears in both counts and so cancels out.
     */
    private static long openConnections() throws Exception {
        try (Connection connection = DrsDatabase.start().getConnection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = 'drs_test'")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
