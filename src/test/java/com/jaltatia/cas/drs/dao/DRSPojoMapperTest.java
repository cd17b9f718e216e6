/*
 * Round-trips lists of handle objects and contact-phone objects through DRSPojoMapper's JSON, once
 * with toJson's second argument true and once with it false.
 */
package com.jaltatia.cas.drs.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jaltatia.cas.drs.common.ContactPhoneData;
import com.jaltatia.cas.drs.common.SMGRHandleData;
import com.jaltatia.cas.drs.dao.util.DRSPojoMapper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DRSPojoMapper writes and reads back the JSON the DAOs keep. */
class DRSPojoMapperTest {

    @Test
    void roundTripsHandlesAndPhoneData() throws Exception {
        List<SMGRHandleData> handles = Arrays.asList(new SMGRHandleData("sip", "username", "alice@example.com"),
                new SMGRHandleData("e164", "e164", "+15551234"));
        List<SMGRHandleData> handlesBack = DRSPojoMapper.fromJson(DRSPojoMapper.toJson(handles, true),
                new TypeReference<List<SMGRHandleData>>() {
                });
        // Compared through toString, so only what toString prints is checked.
        assertEquals(handles.toString(), handlesBack.toString());

        // The two phone objects set different fields and leave the rest at their defaults, so the
        // round trip must keep each object's mix apart.
        ContactPhoneData work = new ContactPhoneData();
        work.setLabel1("work");
        work.setSpeedDialEnabled(true);
        ContactPhoneData home = new ContactPhoneData();
        home.setLabel2("home");
        home.setCategory("personal");
        String json = DRSPojoMapper.toJson(Arrays.asList(work, home), false);
        // With false, the array starts at the first character, with no leading whitespace.
        assertTrue(json.startsWith("[{"));
        List<ContactPhoneData> phonesBack = DRSPojoMapper.fromJson(json, new TypeReference<List<ContactPhoneData>>() {
        });
        assertEquals(Arrays.asList(work, home).toString(), phonesBack.toString());
    }
}
