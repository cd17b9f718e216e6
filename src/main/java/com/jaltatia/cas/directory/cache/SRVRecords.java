package com.jaltatia.cas.directory.cache;

import com.jaltatia.cas.directory.DirectoryConfig;
import com.jaltatia.cas.directory.DnsSrvRecord;
import com.jaltatia.cas.directory.common.LoadSRVRecordsFromDNS;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.naming.NamingException;

/**
 * SRV records would be added to cache for each LDAP server address configured.
 * When someone wants SRV records, a search happens in the cache. If records are found that set of SRV
 * records would be returned. If cache does not have any SRV records, find would happen on DNS
 * and this set would be added to cache.
 */
public class SRVRecords {

    private static final Logger LOGGER = LoggerManager.getLogger(SRVRecords.class.getName());

    /**
     * Milliseconds, read from a system property; the default 600000 is 10 minutes.
     */
    private static final int CACHE_REAPER_INTERVAL=Integer.getInteger("com.jaltatia.cas.directory.srv.reaperInterval", 600000); // 10 minutes
    private static final int CACHE_RESET_CONNECTION_INTERVAL=Integer.getInteger("com.jaltatia.cas.directory.srv.resetConnectionInterval", 600000); // 10 minutes

    /**
     * One static cache serves every caller. Its single-thread executor runs the reaper and the
     * status reset one at a time, never in parallel.
     */
    private static final SRVRecordsConcurrentCache srvRecordCache = new SRVRecordsConcurrentCache(new ScheduledThreadPoolExecutor(1), CACHE_REAPER_INTERVAL, CACHE_RESET_CONNECTION_INTERVAL);

    private SRVRecords() {

    }

    /**
     * The holder class is initialised on the first getInstance() call. Class initialisation makes
     * creating the instance thread-safe.
     */
    private static class SRVRecordsHolder {
        private static SRVRecords INSTANCE = new SRVRecords();
    }

    public static SRVRecords getInstance() {
        return SRVRecordsHolder.INSTANCE;
    }

    public Set<DnsSrvRecord> getSrvRecords(DirectoryConfig config) throws NamingException {
        // An empty set counts as a miss. A name with no SRV records is therefore looked up in DNS
        // again on every call.
        Set<DnsSrvRecord> records = srvRecordCache.getRecords(config.getLdapAddress());
        //Retrieve if cache is empty
        if ((records == null) || records.isEmpty()) {
            records = retrieveRecords(config);
        }
        int size = records != null ? records.size() : 0;
        LOGGER.logBuilderFinest("No.of SRV records are ", size);
        return records;
    }

    /**
     * Lookups are serialised on this instance. The cache is not checked again here, so each caller
     * that missed runs its own DNS query.
     */
    private synchronized Set<DnsSrvRecord> retrieveRecords(DirectoryConfig config) throws NamingException {
        Set<DnsSrvRecord> records = findLDAPServers(config);
        // The config is stored under the same key, because the reaper and status reset look it up
        // by the cache key.
        addSrvRecordsToCache(config.getLdapAddress(), records);
        addDirectoryConfig(config.getLdapAddress(), config);
        return records;
    }

    /**
     * Adds DirectoryConfig to the cache.
     *
     * @param serverId server Id is the LDAP server address which is used as primary key
     *                 in the cache map.
     * @param config   config is added to the cache map.
     */
    public void addDirectoryConfig(String serverId, DirectoryConfig config) {
        srvRecordCache.addDirectoryConfig(serverId, config);
    }

    /**
     * Gets the DirectoryConfig for a server Id (LDAP address) present in the cache map.
     *
     * @param serverId is the LDAP server address which is used as primary key in the cache map.
     * @return the required DirectoryConfig for the server Id provided.
     */
    public DirectoryConfig getDirectoryConfigForServerId(String serverId) {
        return srvRecordCache.getDirectoryConfigForServerId(serverId);
    }

    /**
     * Adds SRV Records to the cache.
     * @param serverId is the LDAP server address which is used as primary key
     *                  in the cache map.
     * @param srvRecords is the set of SRVRecords for server Id provided.
     */
    public void addSrvRecordsToCache(String serverId, Set<DnsSrvRecord> srvRecords) {
        srvRecordCache.addRecords(serverId, srvRecords);
    }

    public Set<DnsSrvRecord> findLDAPServers(DirectoryConfig config) throws NamingException {
        LoadSRVRecordsFromDNS loadRecords = new LoadSRVRecordsFromDNS(config);
        Set<DnsSrvRecord> records = loadRecords.findLDAPServersFromDNS();
        int size = records != null ? records.size() : 0;
        LOGGER.logBuilderFinest("No.of servers found are ", size);
        return records;
    }

}
