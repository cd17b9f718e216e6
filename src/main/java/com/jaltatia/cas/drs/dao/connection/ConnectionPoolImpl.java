/*
 * Holds one eagerly built instance that looks up a JNDI data source when the class is loaded and
 * hands out JDBC connections from it. Callers take a connection with getConnection and give it
 * back with releaseConnection, which closes it. If the lookup fails, the error is only logged and
 * the data source field is left unset.
 */
package com.jaltatia.cas.drs.dao.connection;

import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class will create the connection pool for retrieving connection from
 * datasources
 */
public final class ConnectionPoolImpl {

    private static final Logger LOGGER = LoggerManager.getLogger(ConnectionPoolImpl.class.getName());
    /**
     * Declared after LOGGER on purpose, because static fields start in textual order and the
     * constructor logs through LOGGER.
     */
    private static final ConnectionPoolImpl CONNECTIONPOOL = new ConnectionPoolImpl();
    private DataSource dataSource;

    private ConnectionPoolImpl() {
        try {
            // Resolves the component environment context first, then looks up the data source name
            // relative to it.
            final Context envContext = (Context) new InitialContext().lookup("java:/comp/env");
            this.dataSource = (DataSource) envContext.lookup("datasources/drsDS");
            
            LOGGER.logBuilderInfo("DRS data source created: ", this.dataSource);
        } catch (NamingException e) {
            LOGGER.logException(e, "Error creating DRS data soruce: ", e);
        } 
    }

    public static ConnectionPoolImpl getInstance() {

        return ConnectionPoolImpl.CONNECTIONPOOL;
    }

    public Connection getConnection() throws CommonDataStoreException  {
        try {
            LOGGER.logBuilderFine("Acquiring database connection...");
            // Any SQLException is logged and rethrown as CommonDataStoreException, so callers only
            // handle the store exception type.
            return this.dataSource.getConnection();
        } catch (SQLException e) {
            LOGGER.logException(e, "Unable to acquire database connection: ", e);
            throw new CommonDataStoreException("Failed to get database connection", e);
        } 
    }

    public void releaseConnection(final Connection connection) {

        LOGGER.fine("Releasing connection...");

        // A null connection is ignored, and a failure to close is logged rather than thrown, so
        // cleanup code never fails here.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOGGER.logException(e, "Unable to release database connection: ", e);
            }
        }

        return;

    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

}
