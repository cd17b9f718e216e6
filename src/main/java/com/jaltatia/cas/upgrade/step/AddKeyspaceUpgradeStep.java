/*
 * Supplies the CQL that UpgradeStep.apply runs. IF NOT EXISTS makes a rerun harmless and leaves an
 * existing keyspace's replication unchanged.
 */
package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.SessionFactory;

/**
 * Creates a keyspace, replicated on a single node, if it does not exist.
 */
public class AddKeyspaceUpgradeStep extends UpgradeStep {

    private final String keyspace;

    public AddKeyspaceUpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion,
            String keyspace) {
        super(sessionFactory, startingVersion, resultingVersion);
        this.keyspace = keyspace;
    }

    @Override
    protected String getStatement() {
        // The name goes in unquoted, so CQL folds it to lower case.
        return "CREATE KEYSPACE IF NOT EXISTS " + keyspace
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}";
    }
}
