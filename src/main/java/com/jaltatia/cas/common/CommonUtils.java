package com.jaltatia.cas.common;

import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.Collection;
import java.util.Map;

/**
 * Null and empty checks and other small helpers shared by the directory and DRS parts.
 */
public final class CommonUtils {

    private static final Logger LOGGER = LoggerManager.getLogger(CommonUtils.class.getName());

    private CommonUtils() {
    }

    /**
     * Whitespace counts as a value, so " " is not empty.
     */
    public static boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Returns true when at least one of the given strings is null or empty. */
    public static boolean isAnyStringsNullOrEmpty(String... values) {
        for (String value : values) {
            if (isStringNullOrEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /** Returns true unless every one of the given strings holds a value. */
    public static boolean areStringsNullOrEmpty(String... values) {
        // Same result as isAnyStringsNullOrEmpty: true as soon as one value is null or empty, not
        // only when all of them are.
        return isAnyStringsNullOrEmpty(values);
    }

    public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isCollectionNotNullOrEmpty(Collection<?> collection) {
        return !isCollectionNullOrEmpty(collection);
    }

    public static boolean isMapNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean equalsOrBothNull(Object first, Object second) {
        // Either argument may be null. When first is not null, first.equals decides.
        return first == null ? second == null : first.equals(second);
    }

    /** Escapes a value that is put between single quotes in a PostgreSQL statement. */
    public static String escapePostgresCharacters(String value) {
        // Only single quotes are doubled, so O'Neil becomes O''Neil. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /** Closes a ResultSet, Statement or Connection, logging rather than throwing a failure. */
    public static void closeSafely(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // A failed close is logged and swallowed, so a close in a finally block cannot
                // replace the exception already in flight.
                LOGGER.logException(e, "Unable to close ", closeable);
            }
        }
    }
}
