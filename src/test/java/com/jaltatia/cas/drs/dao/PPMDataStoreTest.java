/*
 * Tests the Cassandra-backed PPM contact store end to end. A one-time setup rebuilds the
 * CAS_Common_Data keyspace using the store's own upgrade steps. The helpers build users and
 * contacts whose fields are derived from their ids. The single test then saves and reads through
 * one store instance, and each later read depends on what the earlier saves left behind, so its
 * steps cannot be reordered.
 */
package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.drs.common.ContactPhoneData;
import com.jaltatia.cas.drs.common.EndPointData;
import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.dao.impl.PPMDataStoreImpl;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.UpgradeStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PPM contact store in Cassandra, its schema created by its own upgrade steps. */
class PPMDataStoreTest {

    @BeforeAll
    static void createSchema() throws Exception {
        SessionFactory sessionFactory = new SessionFactory("CAS_Common_Data");
        sessionFactory.getCluster().connect().execute("DROP KEYSPACE IF EXISTS CAS_Common_Data");
        for (UpgradeStep step : PPMDataStoreImpl.createInitialUpgradeSteps(sessionFactory, "1.0", "2.0")) {
            step.apply();
        }
    }

    private static PPMContact contact(long id, long updated) {
        PPMContact contact = new PPMContact();
        contact.setCsContactId(id);
        contact.setCsAddress("contact" + id + "@example.com");
        contact.setFirstName("First" + id);
        contact.setLastName("Last" + id);
        contact.setDisplayName("Contact " + id);
        contact.setGroup("friends");
        contact.setBuddy(id % 2 == 0);
        contact.setVideoCapable(true);
        contact.setPpmAlias("alias" + id);
        contact.setDescription("met at " + id);
        contact.setUpdateddateTime(updated);
        ContactPhoneData phone = new ContactPhoneData();
        phone.setLabel1("work " + id);
        phone.setSpeedDialEnabled(true);
        contact.setPhoneData(Collections.singletonList(phone));
        // One phone entry and one empty endpoint are attached so the read-back can show that both
        // lists survive the round trip.
        contact.setEndPointData(Collections.singletonList(new EndPointData()));
        return contact;
    }

    private static PPMData user(long id, String login, PPMContact... contacts) {
        PPMData data = new PPMData();
        data.setCsUserId(id);
        data.setCsUserLoginName(login);
        data.setContactList(Arrays.asList(contacts));
        return data;
    }

    @Test
    void savesAndReadsContactsSinceATime() throws Exception {
        PPMDataStore store = new PPMDataStoreImpl();
        long before = store.getUpdatedUserCount(0);
        // Saving an empty list must not change the count.
        store.savePPMData(Collections.emptyList());
        assertEquals(before, store.getUpdatedUserCount(0));

        long base = 1_750_000_000_000L;
        store.savePPMData(Arrays.asList(
                user(1, "alice@example.com", contact(11, base + 1000), contact(12, base + 2000), contact(13, base + 3000)),
                user(2, "bob@example.com", contact(21, base + 1500), contact(22, base + 2500))));

        // The cut-off is exclusive: contact 21, at exactly base + 1500, is left out along with 11,
        // so only 12, 13 and 22 come back.
        List<PPMData> data = store.getPPMData(0, 10, base + 1500, Arrays.asList("alice@example.com", "bob@example.com"));
        assertEquals(2, data.size());
        assertEquals(Arrays.asList("alice@example.com=1", "bob@example.com=2"),
                data.stream().map(d -> d.getCsUserLoginName() + "=" + d.getCsUserId()).sorted().collect(Collectors.toList()));
        Map<Long, PPMContact> contacts = data.stream().flatMap(d -> d.getContactList().stream())
                .collect(Collectors.toMap(PPMContact::getCsContactId, c -> c));
        assertEquals(Arrays.asList(12L, 13L, 22L), contacts.keySet().stream().sorted().collect(Collectors.toList()));
        PPMContact twelve = contacts.get(12L);
        // The login and user id are checked on the contact itself, so the read must fill them in
        // from the owning user.
        assertEquals("alice@example.com", twelve.getCsUserLoginName());
        assertEquals(1L, twelve.getCsUserId());
        assertEquals("contact12@example.com", twelve.getCsAddress());
        assertEquals("First12", twelve.getFirstName());
        assertEquals("Contact 12", twelve.getDisplayName());
        assertEquals("friends", twelve.getGroup());
        assertTrue(twelve.isBuddy());
        assertTrue(twelve.isVideoCapable());
        assertEquals("alias12", twelve.getPpmAlias());
        assertEquals("met at 12", twelve.getDescription());
        assertEquals(base + 2000, twelve.getUpdateddateTime());
        assertEquals("work 12", twelve.getPhoneData().get(0).getLabel1());
        assertTrue(twelve.getPhoneData().get(0).isSpeedDialEnabled());
        assertEquals(1, twelve.getEndPointData().size());

        // The expected 3 matches the three contacts newer than the cut-off (12, 13 and 22), not
        // the two users that own them.
        assertEquals(3, store.getUpdatedUserCount(base + 1500));
        // Contact 13 sits exactly at base + 3000, so this confirms again that a contact at the
        // cut-off is excluded.
        assertTrue(store.getPPMData(0, 10, base + 3000, Arrays.asList("alice@example.com")).isEmpty());

        // With alice ordered first, an offset of 1 and a count of 1 leave only bob.
        List<PPMData> page = store.getPPMData(1, 1, base, Arrays.asList("alice@example.com", "bob@example.com"));
        assertEquals(Arrays.asList("bob@example.com"), page.stream().map(PPMData::getCsUserLoginName).collect(Collectors.toList()));

        // A second save for alice with only contact 12 must replace that contact alone; 11 and 13
        // have to remain.
        PPMContact newer = contact(12, base + 4000);
        newer.setPhoneData(null);
        newer.setEndPointData(null);
        store.savePPMData(Arrays.asList(user(1, "alice@example.com", newer)));
        List<PPMContact> updated = store.getPPMData(0, 10, base, Arrays.asList("alice@example.com")).get(0).getContactList();
        assertEquals(Arrays.asList(11L, 12L, 13L), updated.stream().map(PPMContact::getCsContactId).sorted().collect(Collectors.toList()));
        PPMContact newTwelve = updated.stream().filter(c -> c.getCsContactId() == 12L).findFirst().get();
        assertEquals(base + 4000, newTwelve.getUpdateddateTime());
        // The null phone list was saved, but it is read back as an empty list rather than null.
        assertTrue(newTwelve.getPhoneData().isEmpty());
    }
}
