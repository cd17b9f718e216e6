package com.jaltatia.cas.stores.cassandra;

/**
 * Raised when a data store (Cassandra or PostgreSQL) cannot be read or written.
 */
public class CommonDataStoreException extends Exception {

    /**
     * Checked exception, so callers must handle or declare it.
     */
    private static final long serialVersionUID = 1L;

    public CommonDataStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommonDataStoreException(Throwable cause) {
        super(cause);
    }
}
