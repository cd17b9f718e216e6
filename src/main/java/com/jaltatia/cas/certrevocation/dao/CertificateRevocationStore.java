/*
 * Looks up, per component and server FQDN, whether a server's certificate is marked not valid, and
 * supplies the upgrade steps that create the keyspace and table those lookups need. Building a
 * store only builds its SessionFactory; the Cassandra session opens on the first query through
 * executeBase. The upgrade steps must have run before any query, or the keyspace or table is not
 * there to read.
 */
package com.jaltatia.cas.certrevocation.dao;

import com.jaltatia.cas.common.dto.CertificateRevocationServerDto;
import com.jaltatia.cas.stores.cassandra.AbstractCassandraDataStoreBase;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;
import com.jaltatia.cas.upgrade.step.AddKeyspaceUpgradeStep;
import com.jaltatia.cas.upgrade.step.AddTableUpgradeStep;
import com.jaltatia.cas.upgrade.step.ColumnDefinition;
import com.jaltatia.cas.upgrade.step.UpgradeStep;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.querybuilder.QueryBuilder;

import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the certificate revocation records of servers, per component and server FQDN, from the Cassandra table
 * cert_revocation_server.
 */
public class CertificateRevocationStore extends AbstractCassandraDataStoreBase {

    /**
     * The store's session and both upgrade steps all use this keyspace, so queries read where the
     * steps create.
     */
    private static final String KEY_SPACE = "CAS_Common_Data";

    /**
     * The lookup and the table-creation step both read this name, so a rename reaches both.
     */
    private static final String TABLE = "cert_revocation_server";

    /** The component name LDAP servers are recorded under. */
    private static final String LDAP_COMPONENT = "LDAP";

    /**
     * Package-private, so code outside this package gets the shared instance from
     * CertRevocationStoreHolder.
     */
    CertificateRevocationStore() {
        super(new SessionFactory(KEY_SPACE));
    }

    public String getLDAPComponent() {
        return LDAP_COMPONENT;
    }

    /** Returns the record of the server, or null where it has none. */
    public CertificateRevocationServerDto getByServerAndServerFqdn(String component, String serverFqdn)
            throws CommonDataStoreException {
        // Both primary-key columns are matched by equality, so at most one row can match, and
        // one() gives null when none does.
        Row row = executeBase(QueryBuilder.select("certnotvalid").from(TABLE)
                .where(QueryBuilder.eq("component", component)).and(QueryBuilder.eq("serverfqdn", serverFqdn))).one();
        return row == null ? null : new CertificateRevocationServerDto(row.getBool("certnotvalid"));
    }

    /**
     * The two steps are chained through an extra version: with "1" and "2" the keyspace step goes
     * 1 to 2_a and the table step 2_a to 2, so the table comes after its keyspace; in PRIMARY KEY
     * (component, serverfqdn) the component is the partition key.
     */
    public static Collection<UpgradeStep> createInitialUpgradeSteps(SessionFactory sessionFactory,
            String startingVersion, String resultingVersion) {
        return Arrays.asList(
                new AddKeyspaceUpgradeStep(sessionFactory, startingVersion, resultingVersion + "_a", KEY_SPACE),
                new AddTableUpgradeStep(sessionFactory, resultingVersion + "_a", resultingVersion, KEY_SPACE, TABLE,
                        Arrays.asList(new ColumnDefinition("component", DataType.text()),
                                new ColumnDefinition("serverfqdn", DataType.text()),
                                new ColumnDefinition("certnotvalid", DataType.cboolean())),
                        Arrays.asList("component", "serverfqdn")));
    }
}
