package com.jaltatia.cas.directory.cache;

import com.jaltatia.cas.directory.DirectoryConfig;
import com.jaltatia.cas.directory.DnsSrvRecord;
import com.jaltatia.cas.directory.common.LoadSRVRecordsFromDNS;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

/**
 * Caches SRV Records for a LDAP server. It acts as a data holder of SRVRecords and associated connection status maintained.
 * A TTL facility is provided, wherein if the TTL of a cached record expires, the SRV Records are retrieved again from DNS.
 * The connection status of all cached LDAP servers is reset periodically, i.e. a connection attempt is made and status
 * is set based on availability of connections.
 * The caller passes the intervals for the reapCache and reloadConnectionStatus operations.
 */
public class SRVRecordsConcurrentCache {

    private static final Logger LOGGER = LoggerManager.getLogger(SRVRecordsConcurrentCache.class.getName());

    /* Interval at which the LDAP server status is reset.*/
    private long connectionSetInterval;

    /* SRV Records per LDAP server address.*/
    private final ConcurrentMap<String, Set<DnsSrvRecord>> cacheMap = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, DirectoryConfig> serverIdToConfig = new ConcurrentHashMap<>();


    /**
     * Constructs a SRV cache of SRV records and links it to a scheduled executor
     * which periodically runs to validate TTL of SRV Records and status of LDAP servers.
     *  @param executor the executor used for scheduling tasks.
     * @param reaperInterval the interval to run the reapCache task.
     * @param connectionSetInterval the interval to run the status validating of LDAP servers task.
     */
    public SRVRecordsConcurrentCache(ScheduledExecutorService executor, long reaperInterval, long connectionSetInterval) {
        this.connectionSetInterval=connectionSetInterval;
        // Both tasks first run one interval after construction. An exception escaping either task
        // cancels all its later runs.
        executor.scheduleAtFixedRate(() -> {
            reapCache();
        }, reaperInterval, reaperInterval, TimeUnit.MILLISECONDS);

        executor.scheduleAtFixedRate(() -> {
            reloadConnectionStatus();
        }, connectionSetInterval, connectionSetInterval, TimeUnit.MILLISECONDS);
    }


    /**
     * Checks for TTL of SRV Records and if required retrieve New SRV Records from DNS.
     */
     protected void reapCache() {
        // Iteration over the concurrent map is weakly consistent. Entries added during the loop
        // may or may not be visited, and replacing a value for a visited key is allowed.
        for (Map.Entry<String, Set<DnsSrvRecord>> entry : cacheMap.entrySet()) {
            Set<DnsSrvRecord> recordsFromCache = entry.getValue();
            String key = entry.getKey();
            boolean foundExpiredRecords = false;
            // Relies on a config having been stored for every key in cacheMap.
            DirectoryConfig config = getDirectoryConfigForServerId(key);
            LoadSRVRecordsFromDNS loadSRVRecords = new LoadSRVRecordsFromDNS(config);
            // One expired record is enough to reload the whole set for this key.
            for(DnsSrvRecord record : recordsFromCache){
                // Cutoff is now minus the ttl in milliseconds. For example, ttl 3600 at now =
                // 10,000,000 gives 6,400,000, so a record accessed at 6,000,000 is expired.
                long expireTime = getCurrentTime() - ( record.getTtl()*1000L);
                if(isExpired(record.getLastAccessedTime(), expireTime)){
                    LOGGER.logBuilderFinest("expired entry is ", record);
                    foundExpiredRecords = true;
                    break;
                }
            }
            if (foundExpiredRecords) {
                try {
                    // The set is replaced wholesale. The new records start as RUNNING with a fresh
                    // access time, so statuses set by the reset task are lost.
                    Set<DnsSrvRecord> srvRecords = loadSRVRecords.findLDAPServersFromDNS();
                    cacheMap.put(key, srvRecords);
                } catch (NamingException e) {
                    LOGGER.logException(e, " Failed to set the connection status ", e);
                }
            }
        }
    }

    private boolean isExpired(long lastAccessedTime, long expireTime) {
        // Strictly older than the cutoff; a record exactly ttl old is not expired.
        return lastAccessedTime < expireTime;
    }

    /**
     * Checks the status of all the LDAP servers and sets the connection status accordingly.
     */
    protected void reloadConnectionStatus(){
        for (Map.Entry<String, Set<DnsSrvRecord>> entry : cacheMap.entrySet()) {
            Set<DnsSrvRecord> values = entry.getValue();
            String key = entry.getKey();
            DirectoryConfig config = getDirectoryConfigForServerId(key);
            LoadSRVRecordsFromDNS loadSRVRecords = new LoadSRVRecordsFromDNS(config);
            // Changes the status of the cached records in place, so callers already holding the
            // set see the new values.
            loadSRVRecords.resetLdapConnectionStatus(values);
        }
    }

    /**
     * reapCache reads the clock only through this method, so a subclass can override it to supply
     * the time.
     */
    protected long getCurrentTime(){
      return System.currentTimeMillis();
    }

    /**
     * Gets the set of SRV Records for the serverId(LDAP address) specified and connection status of each LDAP server present in the set.
     * @param serverId primary key in the cache map.
     * @return set of all SRV Records for the server Id provided.
     */
    public Set<DnsSrvRecord> getRecords(String serverId) {
        // Returns null when nothing is cached for this serverId.
        return cacheMap.get(serverId);
    }

    /**
     * Adds DirectoryConfig to the cache.
     * @param serverId primary key in the cache map.
     * @param config is added to the cache map.
     */
    public void addDirectoryConfig(String serverId, DirectoryConfig config) {
        serverIdToConfig.put(serverId,config);
    }

    /**
     * Gets the DirectoryConfig for a serverId present in the cache map.
     * @param serverId primary key in the cache map.
     * @return the required DirectoryConfig for the server Id provided.
     */
    public DirectoryConfig getDirectoryConfigForServerId(String serverId) {
        return serverIdToConfig.get(serverId);
    }

    /**
     * Removes a set of SRV records from the cache map for the serverId provided.
     * @param key primary key in the cache map.
     * @return true if a set of SRV records was present in the cache map for the given serverId.
     */
    public boolean remove(String key) {
        return cacheMap.remove(key) != null;
    }

    /**
     * Adds SRV Records to the cache.
     * @param key primary key in the cache map.
     * @param values set of SRV records.
     */
    public void addRecords(String key, Set<DnsSrvRecord> values) {
        cacheMap.put(key, values);
    }

}
