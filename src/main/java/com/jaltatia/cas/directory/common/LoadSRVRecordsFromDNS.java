/*
 * Looks up the SRV records of the configured LDAP address through the JNDI DNS provider and turns
 * each record into a DnsSrvRecord marked RUNNING with a fixed default TTL, collected in a sorted
 * set. It also probes individual LDAP servers by opening and closing an LDAP context, and writes
 * the resulting status back onto the records it is given. The cache constructs one instance per
 * server id, using the DirectoryConfig stored for that id, on each reaping or status pass.
 */
package com.jaltatia.cas.directory.common;

import com.jaltatia.cas.directory.DirectoryConfig;
import com.jaltatia.cas.directory.DnsSrvRecord;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Retrieve SRV Records from DNS.
 */
public class LoadSRVRecordsFromDNS {

    private static final Logger LOGGER = LoggerManager.getLogger(LoadSRVRecordsFromDNS.class.getName());

    /**
     * Supplies both the DNS name queried for SRV records and whether probes use ldaps or ldap.
     */
    private DirectoryConfig config;
    /**
     * Passed unchanged as the LDAP provider's connect timeout in milliseconds, so a probe of an
     * unreachable host waits about 2000 ms by default.
     */
    public static final String DIRECTORY_CONNECT_TIMEOUT = System.getProperty(
            "com.jaltatia.cas.directory.DirectoryServiceJndiImpl.directoryConnectTimeout", "2000");

    /**
     * TTL in seconds applied to every record, whatever DNS reports; the cache multiplies it by
     * 1000, so the default 3600 expires entries after one hour.
     */
    private static final long DEFAULT_TTL_SRV_RECORDS = Long.getLong("com.jaltatia.cas.directory.srv.records.ttl",3600);

    /**
     * Shared by all probes made through one instance; each call overwrites the same keys,
     * including the provider URL.
     */
    private final Properties env = new Properties();
    private static final String SRV = "SRV";

    /**
     *
     * @param config : directory configuration providing the LDAP address and whether the connection is secure.
     */
    public LoadSRVRecordsFromDNS(DirectoryConfig config) {
        this.config = config;
    }

    public Set<DnsSrvRecord> findLDAPServersFromDNS() throws NamingException {
        DirContext ctx = null;
        // Records are ordered, and duplicates removed, by DnsSrvRecord's natural ordering.
        Set<DnsSrvRecord> sortedRecords = new TreeSet<>();
        Properties dnsEnv = new Properties();
        try {
            dnsEnv.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            dnsEnv.put(Context.PROVIDER_URL, "dns:");
            ctx = new InitialDirContext(dnsEnv);

            Attributes attrs = ctx.getAttributes(config.getLdapAddress(),
                    new String[]{SRV});
            Attribute srvAttrs = attrs.get(SRV);

            // A name without SRV data gives a null attribute, so the loop is skipped and an empty
            // set is returned.
            for (int i = 0; srvAttrs != null && i < srvAttrs.size(); i++) {
                String srvRecord =  srvAttrs.get(i).toString();
                DnsSrvRecord record;
                LOGGER.logBuilderFinest("SRV record is ", srvRecord);
                // Record format: priority weight port target
                String[] values = srvRecord.split(" ");
                // Fields are read from the end, so "10 60 389 dc1.test." gives priority 10, weight
                // 60, port "389" and target "dc1.test."; lines with fewer than four fields are
                // skipped.
                int len = values.length;
                if (len >= 4) {
                    String serverAddress = values[len - 1];
                    // Drops the trailing root dot of a fully qualified name, turning "dc1.test."
                    // into "dc1.test".
                    if( serverAddress.charAt(serverAddress.length() - 1)  == '.' ) {
                        StringBuilder b = new StringBuilder(serverAddress);
                        b.deleteCharAt(serverAddress.length() - 1);
                        serverAddress = b.toString();
                    }
                    try {
                        record = new DnsSrvRecord(Integer.parseInt(values[len - 4]),
                                Integer.parseInt(values[len - 3]),
                                values[len - 2],
                                serverAddress,
                                SRVRecordStatus.RUNNING,
                                DEFAULT_TTL_SRV_RECORDS);
                        sortedRecords.add(record);
                    } catch ( NumberFormatException e) {
                        // A bad number skips only this record; the rest are still parsed.
                        LOGGER.logException(e, " Failed to convert String to Integer for DnsSrvRecord ", e);
                    }
                }
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
        return sortedRecords;
    }

    /**
     * Attempts an LDAP connection to the given server and port.
     *
     * @return SRV Record Status.
     * @throws NamingException general naming exception thrown
     */
    public SRVRecordStatus getConnectionStatus(String ldapServer, String port) throws NamingException {
        LOGGER.logBuilderFinest("Getting Connection Status for ", ldapServer);
        LdapContext ctx = null;
        try {
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("com.sun.jndi.ldap.connect.timeout", DIRECTORY_CONNECT_TIMEOUT);
            if (config.isSecure()){
                env.put(Context.PROVIDER_URL, "ldaps://" + ldapServer  + ":" + port);
            }else {
                env.put(Context.PROVIDER_URL, "ldap://" + ldapServer   + ":" + port);
            }
            ctx = new InitialLdapContext(env, null);

            return SRVRecordStatus.RUNNING;
        }  catch (CommunicationException e) {
            LOGGER.logException(e, ldapServer + " is not reachable", e);
            return SRVRecordStatus.DOWN;
        }
        finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Updates the given records in place, so a set held by the cache shows the new statuses to
     * later readers.
     */
    public void resetLdapConnectionStatus(Set<DnsSrvRecord> ldapServers) {
        for( DnsSrvRecord ldapServer: ldapServers) {
            try {
                SRVRecordStatus status = getConnectionStatus(ldapServer.getServerAddress(), ldapServer.getPort());
                ldapServer.setConnectionStatus(status);
            } catch (NamingException e) {
                LOGGER.logException(e, ldapServer.getServerAddress() + " is not reachable", e);
                ldapServer.setConnectionStatus(SRVRecordStatus.DOWN);
            }
        }
    }
}
