package com.jaltatia.cas.certrevocation.dao;

/**
 * Holds the one certificate-revocation store. Getting it does not connect to Cassandra.
 */
public final class CertRevocationStoreHolder {

    /**
     * Built once when the class loads, so every caller gets this same instance.
     */
    private static final CertificateRevocationStore STORE = new CertificateRevocationStore();

    private CertRevocationStoreHolder() {
    }

    public static CertificateRevocationStore getCertificateRevocationStore() {
        return STORE;
    }
}
