package com.jaltatia.cas.stores.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.List;

/**
 * Base of the data stores kept in Cassandra: runs their statements on the session of their keyspace.
 */
public abstract class AbstractCassandraDataStoreBase {

    private static final Logger LOGGER = LoggerManager.getLogger(AbstractCassandraDataStoreBase.class.getName());

    private final SessionFactory sessionFactory;

    protected AbstractCassandraDataStoreBase(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * A driver failure becomes a CommonDataStoreException whose message includes the statement.
     */
    protected ResultSet executeBase(Statement statement) throws CommonDataStoreException {
        LOGGER.logBuilderFinest("Executing ", statement);
        try {
            return sessionFactory.getSession().execute(statement);
        } catch (DriverException e) {
            throw new CommonDataStoreException("Error executing " + statement, e);
        }
    }

    /** Adds the column and its value to an insert's lists when there is a value. */
    protected void addToList(List<String> columns, List<Object> values, String name, Object value) {
        // A null value is left out of the insert instead of being written as null.
        if (value != null) {
            columns.add(name);
            values.add(value);
        }
    }
}
