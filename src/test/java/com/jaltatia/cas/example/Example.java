package com.jaltatia.cas.example;

import com.jaltatia.cas.directory.DirectoryFactory;
import com.jaltatia.cas.directory.LdapTestServer;
import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.common.SMGRDataObject;
import com.jaltatia.cas.drs.dao.DrsDatabase;
import com.jaltatia.cas.drs.dao.impl.AutoConfigDAOImpl;
import com.jaltatia.cas.drs.dao.impl.DrsDAOImpl;
import com.jaltatia.cas.drs.dao.impl.PPMDataStoreImpl;
import com.jaltatia.cas.drs.dao.util.CommAddrHandleType;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.UpgradeStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * The README's example: a caller's use of each part of the library, printing what comes back. It plays the container's
 * part (the JNDI data source over PostgreSQL) and starts an in-memory LDAP server; Cassandra is the one
 * scripts/example.sh starts.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The container's part: java:/comp/env/datasources/drsDS over a database with the shipped schema and a user.
        DrsDatabase.start();
        // The schema is loaded empty, so only the rows inserted below exist.
        DrsDatabase.loadSchema();
        // These are the fewest rows for one user: the user, its comm profile set, the domain, the
        // handle type and subtype, one handle, and the staging row whose handle JSON the DAO
        // reads.
        DrsDatabase.execute("INSERT INTO csuser (id, loginname, isdeleted, defaultcommprofilesetid) VALUES (1, 'ann@example.com', false, 10);"
                + "INSERT INTO cscommprofileset VALUES (10, 1); INSERT INTO csdomain VALUES (1, 'example.com');"
                + "INSERT INTO cshandletypeenum VALUES (1, 'sip'); INSERT INTO cshandlesubtypeenum VALUES (1, 'e164');"
                + "INSERT INTO cshandle VALUES (10, 1, 1, 1, '+15550100', 'ha1ann');"
                + "INSERT INTO aads_staging_data (loginname, csuser_original_id, isdeleted, defaultcommprofile, givenname,"
                + " surname, handlejson, phonejson, localityjson) VALUES ('ann@example.com', 1, false, true, 'Ann', 'Lee',"
                + " '[{\"handletype\":\"sip\",\"handlesubtype\":\"e164\",\"value\":\"+15550100@example.com\","
                + "\"fromDefaultCommProfile\":true}]', '[]', '[]')");

        // DRS: the SMGR data of a user and the SIP settings for auto-configuration
        for (SMGRDataObject user : new DrsDAOImpl().retrieveSMGRData("loginname = 'ann@example.com'")) {
            System.out.println("SMGR user " + user.getSmgrLoginName() + " (" + user.getFirstName() + " "
                    + user.getLastName() + "), handles " + user.getHandleData());
        }
        // The null arguments are passed exactly as the caller would leave them unset.
        System.out.println("SIP details " + new AutoConfigDAOImpl().getSIPDetails("ann@example.com", null,
                CommAddrHandleType.JALTATIA_E164, null));

        // Directory: one user looked up by uid
        LdapTestServer ldap = new LdapTestServer();
        // The finally block stops the LDAP server even when the lookup throws.
        try {
            System.out.println("Directory entry " + DirectoryFactory.getDirectoryService(ldap.config(LdapTestServer.PEOPLE_DN))
                    .searchByUid("jdoe", Set.of("cn", "mail"), false));
        } finally {
            ldap.stop();
        }

        // PPM contacts in Cassandra: create the schema, save a user's contact and read it back
        SessionFactory sessionFactory = new SessionFactory("CAS_Common_Data");
        // Cassandra must already be running. These steps create the keyspace and tables that the
        // store writes to.
        for (UpgradeStep step : PPMDataStoreImpl.createInitialUpgradeSteps(sessionFactory, "1.0", "2.0")) {
            step.apply();
        }
        PPMContact contact = new PPMContact();
        contact.setCsContactId(7);
        contact.setDisplayName("Bo Park");
        // With the update time set to now, the read from time 0 below finds the contact.
        contact.setUpdateddateTime(System.currentTimeMillis());
        // Empty lists rather than null are saved for the phone and endpoint data.
        contact.setPhoneData(Collections.emptyList());
        contact.setEndPointData(Collections.emptyList());
        PPMData data = new PPMData();
        data.setCsUserId(1);
        data.setCsUserLoginName("ann@example.com");
        // setContact gives the user this single contact.
        data.setContact(contact);
        PPMDataStoreImpl store = new PPMDataStoreImpl();
        store.savePPMData(Collections.singletonList(data));
        for (PPMData saved : store.getPPMData(0, 10, 0, Arrays.asList("ann@example.com"))) {
            for (PPMContact c : saved.getContactList()) {
                System.out.println("PPM contact of " + c.getCsUserLoginName() + ": " + c.getDisplayName());
            }
        }
        // This ends the JVM even if threads started by the libraries are still running.
        System.exit(0);
    }
}
