package com.jaltatia.cas.common;

/**
 * Settings shared by the library's parts.
 */
public final class Constants {

    /** RFC 2696 page size of the caller-driven paged LDAP search, 50 by default. */
    public static final Integer LDAP_BATCH_SIZE = Integer.getInteger("com.jaltatia.cas.ldap.batch.size", 50);

    /**
     * LDAP_BATCH_SIZE is read once at class load. A missing or non-numeric property gives 50.
     */
    private Constants() {
    }
}
