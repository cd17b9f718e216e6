package com.jaltatia.cas.stores.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

/**
 * Holds one Cassandra cluster connection and one session on a keyspace. Nothing connects until a session is asked for.
 */
public class SessionFactory {

    /**
     * Contact point and port come from system properties read once, when the class loads. Later
     * changes to the properties have no effect.
     */
    private static final Logger LOGGER = LoggerManager.getLogger(SessionFactory.class.getName());

    /** Address of the Cassandra node to contact, 127.0.0.1 by default. */
    private static final String CONTACT_POINT =
            System.getProperty("com.jaltatia.cas.stores.cassandra.contactPoint", "127.0.0.1");

    /** Native transport port of the Cassandra node, 9042 by default. */
    private static final int PORT = Integer.getInteger("com.jaltatia.cas.stores.cassandra.port", 9042);

    private final String keyspace;

    private Cluster cluster;

    private Session session;

    public SessionFactory(String keyspace) {
        this.keyspace = keyspace;
    }

    /** The cluster, built on first use; a session on no keyspace comes from its connect(). */
    public synchronized Cluster getCluster() {
        // Synchronized, so concurrent first calls still build only one Cluster.
        if (cluster == null) {
            LOGGER.logBuilderInfo("Connecting to Cassandra at ", CONTACT_POINT, ":", PORT);
            cluster = Cluster.builder().addContactPoint(CONTACT_POINT).withPort(PORT).build();
        }
        return cluster;
    }

    /** The session on this factory's keyspace, opened on first use. */
    public synchronized Session getSession() {
        if (session == null) {
            // The session is bound to the keyspace given at construction, so that keyspace must
            // exist on first use.
            session = getCluster().connect(keyspace);
        }
        return session;
    }
}
