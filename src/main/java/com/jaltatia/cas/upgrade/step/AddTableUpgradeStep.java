package com.jaltatia.cas.upgrade.step;

import com.jaltatia.cas.stores.cassandra.SessionFactory;

import java.util.List;

/**
 * Creates a table in a keyspace, if it does not exist, with its columns and its primary key made of the key columns in
 * order (the first is the partition key).
 */
public class AddTableUpgradeStep extends UpgradeStep {

    private final String keyspace;
    private final String table;
    private final List<ColumnDefinition> columns;
    private final List<String> keys;

    public AddTableUpgradeStep(SessionFactory sessionFactory, String startingVersion, String resultingVersion,
            String keyspace, String table, List<ColumnDefinition> columns, List<String> keys) {
        super(sessionFactory, startingVersion, resultingVersion);
        this.keyspace = keyspace;
        this.table = table;
        this.columns = columns;
        this.keys = keys;
    }

    @Override
    protected String getStatement() {
        StringBuilder cql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(keyspace).append('.').append(table)
                .append(" (");
        for (ColumnDefinition column : columns) {
            cql.append(column).append(", ");
        }
        // Each column is followed by ", ", so the key clause closes the list. For example, columns
        // id int, name text with keys [id] give "CREATE TABLE IF NOT EXISTS ks.t (id int, name
        // text, PRIMARY KEY (id))".
        return cql.append("PRIMARY KEY (").append(String.join(", ", keys)).append("))").toString();
    }
}
