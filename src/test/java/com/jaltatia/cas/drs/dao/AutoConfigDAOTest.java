/*
 * Reloads the DRS database and builds a new AutoConfigDAOImpl before each test. Each test then
 * reads a user's settings as maps of setting names to strings, looking the user up by login name,
 * email or both. Results are keyed by the user's login name whichever identifier found them, so a
 * lookup by email comes back under the login key.
 */
package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.cas.drs.common.SMGRHomeLocation;
import com.jaltatia.cas.drs.dao.impl.AutoConfigDAOImpl;
import com.jaltatia.cas.drs.dao.util.CommAddrHandleType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AutoConfigDAOImpl's settings by login name and by email, against PostgreSQL and, for the ESM server, DNS. */
class AutoConfigDAOTest {

    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";

    private AutoConfigDAO dao;

    @BeforeEach
    void loadData() throws Exception {
        DrsDatabase.reload();
        dao = new AutoConfigDAOImpl();
    }

    @Test
    void allUserSettings() throws Exception {
        // With the sixth argument false, the ESM address comes from the database, where the DNS
        // test below gets a host served by an SRV record instead.
        Map<String, String> alice = dao.getAllUserSmgrSettings(ALICE, null, CommAddrHandleType.JALTATIA_E164, null, true, false)
                .get(ALICE);
        assertEquals("+15550001", alice.get("SIPUSERNAME"));
        assertEquals("ha1alicee164", alice.get("SIPHA1"));
        assertEquals("1", alice.get("SIPENABLED"));
        assertEquals("esm.example.com", alice.get("ESMSRVRADDRESS"));
        assertEquals("5061", alice.get("SIPPORT"));
        assertEquals("1", alice.get("SIPSECURE"));
        assertEquals("alice@im.example.com", alice.get("PRESENCEHANDLE"));
        assertEquals("5001", alice.get("AGENT_LOGIN_ID"));
        // The email alias and a mixed-case login both resolve to the same user, and the result is
        // still keyed by the lower-case login in ALICE.
        assertEquals("5001", dao.getAllUserSmgrSettings(null, "alice.mail@example.com", CommAddrHandleType.JALTATIA_E164, null,
                true, false).get(ALICE).get("AGENT_LOGIN_ID"));
        assertEquals("5001", dao.getAllUserSmgrSettings("Alice@Example.com", null, CommAddrHandleType.JALTATIA_E164, null,
                true, false).get(ALICE).get("AGENT_LOGIN_ID"));

        // Email matching ignores case as well; the result holds only bob's entry.
        Map<String, Map<String, String>> byEmail =
                dao.getAllUserSmgrSettings(null, "Bob.Mail@example.com", CommAddrHandleType.JALTATIA_SIP, 7, false, false);
        assertEquals(new HashSet<>(Arrays.asList(BOB)), byEmail.keySet());
        assertNull(byEmail.get(BOB).get("SIPUSERNAME"), "bob has no numeric SIP handle of length 7");
        assertNull(byEmail.get(BOB).get("ESMSRVRADDRESS"));
        assertEquals("0", byEmail.get(BOB).get("SIPSECURE"));
        // With the same handle type and length, alice's seven-digit handle fills SIPUSERNAME where
        // bob's lookup left it null.
        assertEquals("1234567", dao.getAllUserSmgrSettings(ALICE, null, CommAddrHandleType.JALTATIA_SIP, 7, false, false)
                .get(ALICE).get("SIPUSERNAME"));
        // An unknown login and an empty login both give an empty map, not an entry full of nulls.
        assertTrue(dao.getAllUserSmgrSettings("carol@example.com", null, CommAddrHandleType.JALTATIA_E164, null, false, false)
                .isEmpty());
        assertTrue(dao.getAllUserSmgrSettings("", null, CommAddrHandleType.JALTATIA_E164, null, false, false).isEmpty());
    }

    @Test
    void esmServerFromDnsSrvRecord() throws Exception {
        // With the sixth argument true, both the ESM address and its port come from a DNS SRV
        // record instead of the database.
        Map<String, String> alice = dao.getAllUserSmgrSettings(ALICE, null, CommAddrHandleType.JALTATIA_E164, null, false, true)
                .get(ALICE);
        assertEquals("esm1.test.jaltatia", alice.get("ESMSRVRADDRESS"));
        assertEquals("8443", alice.get("ESMPORTNUMBER"));
        // Passing one user's login and another user's email returns one entry per user, each with
        // its own ESM server, port and name.
        Map<String, Map<String, String>> amm = dao.getAMMDetails(ALICE, "bob.mail@example.com", true);
        assertEquals("esm1.test.jaltatia", amm.get(ALICE).get("ESMSRVRADDRESS"));
        assertEquals("esm2.test.jaltatia", amm.get(BOB).get("ESMSRVRADDRESS"));
        assertEquals("9443", amm.get(BOB).get("ESMPORTNUMBER"));
        assertEquals("ESM2", amm.get(BOB).get("ESMSRVRNAME"));
    }

    @Test
    void sipDetails() throws Exception {
        assertEquals("+15550001", dao.getSIPDetails(ALICE, null, CommAddrHandleType.JALTATIA_E164, null).get(ALICE).get("SIPUSERNAME"));
        assertEquals("ha1bob", dao.getSIPDetails(null, "bob.mail@example.com", CommAddrHandleType.JALTATIA_E164, null)
                .get(BOB).get("SIPHA1"));
        Map<String, String> numeric = dao.getSIPDetails(ALICE, "alice.mail@example.com", CommAddrHandleType.JALTATIA_SIP, 7).get(ALICE);
        assertEquals("1234567", numeric.get("SIPUSERNAME"));
        assertEquals("example.com", numeric.get("SIPDOMAIN"));
        // Length 8 matches no handle and yields an empty map rather than a user without a SIP user
        // name. A null handle type also yields empty, while JALTATIA_SIP with a null length is
        // rejected outright, unlike JALTATIA_E164 with null.
        assertTrue(dao.getSIPDetails(ALICE, null, CommAddrHandleType.JALTATIA_SIP, 8).isEmpty());
        assertTrue(dao.getSIPDetails("carol@example.com", null, CommAddrHandleType.JALTATIA_E164, null).isEmpty());
        assertTrue(dao.getSIPDetails(ALICE, null, null, null).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> dao.getSIPDetails(ALICE, null, CommAddrHandleType.JALTATIA_SIP, null));
    }

    @Test
    void presenceConferenceAmmAndEc500() throws Exception {
        assertEquals("ps1.example.com", dao.getPresenceServerDetails(ALICE, null).get(ALICE).get("PRESENCE_SERVER"));
        assertEquals("1", dao.getPresenceServerDetails(null, "bob.mail@example.com").get(BOB).get("ENABLE_PRESENCE"));
        Map<String, String> conference = dao.getConferenceDetails(ALICE, null).get(ALICE);
        assertEquals("https://mmcs.example.com:8443/portal", conference.get("CONFERENCE_PORTAL_URI"));
        assertEquals("1111", conference.get("PARTICIPANTPASSCODE"));
        assertEquals("4444", dao.getConferenceDetails(null, "bob.mail@example.com").get(BOB).get("MODERATORPASSCODE"));
        Map<String, String> amm = dao.getAMMDetails(ALICE, null, false).get(ALICE);
        assertEquals("esm.example.com", amm.get("ESMSRVRADDRESS"));
        assertEquals("ESM1", amm.get("ESMSRVRNAME"));
        assertEquals("disabled", dao.getEC500Details(null, "bob.mail@example.com").get(BOB).get("EC500ENABLED"));
        assertEquals("6001", dao.getEC500Details(ALICE, null).get(ALICE).get("EC500VOICEMAILNUMBER"));
        // Empty or null identifiers give empty maps for each of these lookups.
        assertTrue(dao.getPresenceServerDetails(null, "").isEmpty());
        assertTrue(dao.getConferenceDetails("", null).isEmpty());
        assertTrue(dao.getAMMDetails(null, null, false).isEmpty());
        assertTrue(dao.getEC500Details(null, null).isEmpty());
    }

    @Test
    void sipControllerListWithAndWithoutEndpointColumn() throws Exception {
        Map<String, String> alice = dao.getSipControllerList(ALICE, null).get(ALICE);
        assertEquals("sm1.example.com:5061;transport=TLS,sm2.example.com:5062;transport=TLS", alice.get("SIP_CONTROLLER_LIST"));
        assertEquals("sm1.example.com", alice.get("SIPPROXYSRVR"));
        assertEquals("1", alice.get("SIPSECURE"));

        // Once the endpoint column is gone, bob's list holds only the sm2 TLS entry, and alice's
        // gains a TCP entry on port 5060 that the earlier call left out; new DAO objects read the
        // altered table.
        DrsDatabase.execute("ALTER TABLE listenport DROP COLUMN endpoint");
        String withoutEndpoint = new AutoConfigDAOImpl().getSipControllerList(null, "bob.mail@example.com").get(BOB)
                .get("SIP_CONTROLLER_LIST");
        assertEquals("sm2.example.com:5062;transport=TLS", withoutEndpoint);
        assertTrue(new AutoConfigDAOImpl().getSipControllerList(ALICE, null).get(ALICE).get("SIP_CONTROLLER_LIST")
                .contains("sm1.example.com:5060;transport=TCP"));
    }

    @Test
    void homeLocationsAndLoginName() throws Exception {
        Map<String, SMGRHomeLocation> locations = dao.getUserSMGRHomeLocations(ALICE, "bob.mail@example.com");
        assertEquals("Denver", locations.get(ALICE).getHomeLocationName());
        assertEquals(2L, locations.get(BOB).getHomeLocationId());
        // An unknown login is left out of the map rather than mapped to null.
        assertFalse(dao.getUserSMGRHomeLocations("carol@example.com", null).containsKey("carol@example.com"));
        assertEquals(new HashSet<>(Arrays.asList("Denver", "Boston")),
                dao.getAllHomeLocations().stream().map(SMGRHomeLocation::getHomeLocationName).collect(Collectors.toSet()));
        // The login is found from an E.164 handle; an email is not such a handle and gives null.
        assertEquals(BOB, dao.getSmgrLoginName("+15550002"));
        assertNull(dao.getSmgrLoginName("bob.mail@example.com"));
    }
}
