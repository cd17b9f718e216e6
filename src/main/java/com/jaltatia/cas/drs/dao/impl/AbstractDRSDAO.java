/*
 * Shared JDBC helpers for DAO subclasses: closing result sets and statements, returning
 * connections through ConnectionPoolImpl, and building a quoted, comma-separated SQL value list of
 * login names. Each close helper skips null arguments and logs rather than throws SQLException, so
 * one failed close never blocks the rest of the cleanup.
 */
package com.jaltatia.cas.drs.dao.impl;

import com.jaltatia.cas.common.CommonUtils;
import com.jaltatia.cas.drs.dao.connection.ConnectionPoolImpl;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * AbstractDRSDAO is the base class.
 */
public class AbstractDRSDAO {
    /**
     * logger for this class.
     */
    private static final Logger LOGGER = LoggerManager.getLogger(AbstractDRSDAO.class.getName());

    public AbstractDRSDAO() {

    }

    /**
     * Closes the result set and statement and releases the connection back to the pool.
     *
     * @param rs
     * @param stmt
     * @param con
     */
    public void closeAllResources(final ResultSet rs, final Statement stmt, final Connection con) {
        // Resources are closed in reverse order of creation: result set, then statement, then
        // connection. Each failure is caught on its own so the later resources are still released.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                LOGGER.logException(e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                LOGGER.logException(e);
            }
        }
        if (con != null) {
            ConnectionPoolImpl.getInstance().releaseConnection(con);
        }
    }

    /*
     * It will create query part for List of Login Names
     */
    public String formLoginNameQuery(final List<String> loginNames) {
        // An empty list yields an empty string, so callers must not wrap the result in a bare IN
        // clause. A null list throws here.
        if (loginNames.isEmpty()) {
            return "";
        }
        final StringBuilder queryCriteria = new StringBuilder();
        int index = 0;
        queryCriteria.append(" (");
        for (final String loginName : loginNames) {
            index++;
            queryCriteria.append("'");
            // Non-empty names are lowercased and passed through the Postgres escaping helper. A
            // null name falls through unchanged and StringBuilder appends it as the text null. For
            // example, ["Bob", "al"] produces " ('bob','al')".
            queryCriteria.append((!CommonUtils.isStringNullOrEmpty(loginName)) ? CommonUtils.escapePostgresCharacters(loginName
                    .toLowerCase()) : loginName);
            // Index counts from one, so only the last element closes its quote without a trailing
            // comma.
            if (index == loginNames.size()) {
                queryCriteria.append("'");
            } else {
                queryCriteria.append("',");
            }
        }
        queryCriteria.append(")");
        return queryCriteria.toString();
    }

    public void closeStatement(final Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                LOGGER.logException(e);
            }
        }

    }

    public void closeResultSet(final ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                LOGGER.logException(e);
            }
        }

    }

}
