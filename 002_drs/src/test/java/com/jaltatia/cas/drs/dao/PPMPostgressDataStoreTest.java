package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.dao.impl.PPMPostgressDataStoreImpl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P1: PPM contacts (contact-list members and private contacts) read from SMGR. */
class PPMPostgressDataStoreTest {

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

        List<PPMData> since = store.getPPMData(0, 10, "2026-02-01");
        assertEquals(1, since.size());
        assertEquals("bob@example.com", since.get(0).getCsUserLoginName());
        assertTrue(store.getPPMData(0, 10, "2027-01-01").isEmpty());
    }
}
