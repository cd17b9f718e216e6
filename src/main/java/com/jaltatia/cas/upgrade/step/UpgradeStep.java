package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;
import com.jaltatia.cas.stores.cassandra.SessionFactory;

import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.DriverException;

/**
 * One step of a Cassandra schema upgrade, taking the schema from its starting version to its resulting version.
 */
public abstract class UpgradeStep {

    private final SessionFactory sessionFactory;
    private final String resultingVersion;

    protected UpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion) {
        this.sessionFactory = sessionFactory;
        this.resultingVersion = resultingVersion;
    }

    /** The CQL statement this step runs. */
    protected abstract String getStatement();

    public void apply() throws CommonDataStoreException {
        // Connects with no keyspace, so each statement must name its keyspace. Try-with-resources
        // closes this session but leaves the shared cluster open.
        try (Session session = sessionFactory.getCluster().connect()) {
            session.execute(getStatement());
        } catch (DriverException e) {
            throw new CommonDataStoreException("Upgrade step to " + resultingVersion + " failed", e);
        }
    }
}
