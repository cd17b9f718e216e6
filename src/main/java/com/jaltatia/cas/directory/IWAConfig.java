/*
 * Holds the Kerberos login settings: server principal name, realm, DNS domain, KDC host and port,
 * and a flag for SRV lookup. Jackson builds it from JSON through the annotated constructor, or it
 * is copied from another instance; every field is final, so an instance never changes.
 */
package com.jaltatia.cas.directory;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IWAConfig {
    private final String serverPrincipalName;
    private final String kerberosRealm;
    private final String dnsDomain;
    private final String kdcFqdn;
    private final int kdcPort;
    private final boolean useSRVRecord;

    /**
     * Defaults: every string null, port 88, SRV lookup off.
     */
    public IWAConfig() {
        this(null, null, null, null, 88, false);
    }

    /**
     * The JSON keys for the KDC host and port are "kcFqdn" and "kcPort", not the field names.
     */
    public IWAConfig(@JsonProperty("serverPrincipalName") String serverPrincipalName, @JsonProperty("kerberosRealm") String kerberosRealm,
                @JsonProperty("dnsDomain") String dnsDomain, @JsonProperty("kcFqdn") String kdcFqdn, @JsonProperty("kcPort") int kdcPort,
                @JsonProperty("useSRVRecord") Boolean useSRVRecord) {
        this.serverPrincipalName = serverPrincipalName;
        this.kerberosRealm = kerberosRealm;
        this.dnsDomain = dnsDomain;
        this.kdcFqdn = kdcFqdn;
        this.kdcPort = kdcPort;
        // A missing or null JSON value arrives as null and becomes false, so the unboxing cannot
        // throw.
        this.useSRVRecord = (useSRVRecord == null) ? false : useSRVRecord.booleanValue();
    }

    /**
     * Passes each field through the main constructor, so a null argument throws
     * NullPointerException.
     */
    public IWAConfig(IWAConfig iwaConfig) {
        this(iwaConfig.serverPrincipalName, iwaConfig.kerberosRealm, iwaConfig.dnsDomain,
                        iwaConfig.kdcFqdn, iwaConfig.kdcPort, iwaConfig.useSRVRecord);
    }

    public String getServerPrincipalName() {
        return serverPrincipalName;
    }

    public String getKerberosRealm() {
        return kerberosRealm;
    }

    public String getDnsDomain() {
        return dnsDomain;
    }

    public String getKdcFqdn() {
        return kdcFqdn;
    }

    public int getKdcPort() {
        return kdcPort;
    }

    public boolean getUseSRVRecord() {
        return useSRVRecord;
    }

    @Override
    public String toString() {
        return "IWAConfig [serverPrincipalName=" + serverPrincipalName + ", kerberosRealm="
                        + kerberosRealm + ", dnsDomain=" + dnsDomain + ", kdcFqdn=" + kdcFqdn
                        + ", kdcPort=" + kdcPort + ", useSRVRecord=" + useSRVRecord + "]";
    }
}
