package com.jaltatia.cas.directory;

import com.jaltatia.cas.directory.common.SRVRecordStatus;

/**
 * This class maintains the connectionStatus of a server and its lastAccessedTime. It is built
 * using DNS records of type 33(SRV).
 *
 */
public class DnsSrvRecord implements Comparable<DnsSrvRecord> {

    /**
     * Lower values sort first in compareTo, so priority orders records ascending.
     */
    private final int priority;
    private final int weight;
    private final String port;
    private final String serverAddress;
    private long lastAccessedTime;
    /**
     * Seconds: the reaper multiplies this by 1000 before comparing it with millisecond timestamps.
     */
    private final long ttl;
    private SRVRecordStatus connectionStatus;

    /**
     *
     * @param priority
     * @param weight
     * @param port
     * @param serverAddress
     * @param connectionStatus
     * @param ttl
     */
    public DnsSrvRecord(int priority, int weight, String port, String serverAddress,
                    SRVRecordStatus connectionStatus, long ttl) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.serverAddress = serverAddress;
        this.connectionStatus = connectionStatus;
        this.ttl = ttl;
        //Use current time by default.
        this.lastAccessedTime = System.currentTimeMillis();
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    /**
     * @return the serverAddress
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @return the connectionStatus
     */
    public SRVRecordStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @param connectionStatus the connectionStatus to set
     */
    public void setConnectionStatus(SRVRecordStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * @param lastAccessedTime the lastAccessedTime to set
     */
    public void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    /**
     * @return the lastAccessedTime
     */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * @return the ttl
     */
    public long getTtl() {
        return ttl;
    }

    @Override
    public String toString() {
        // Requires a non-null connectionStatus, since name() is called on it.
        return "DnsSrvRecord [priority=" + priority
                + ", weight=" + weight
                + ", port=" + port
                + ", serverAddress=" + serverAddress
                + ", lastAccessedTime=" + lastAccessedTime
                + ", ttl=" + ttl
                + ", connectionStatus=" + connectionStatus.name()
                + "]";
    }

    /**
     * In case of two SRV records with same Priority, we sort them according to weight of the record (Higher weight has
     * higher priority)
     */
    @Override
    public int compareTo(DnsSrvRecord o) {
        // Order is ascending priority, then descending weight, then the "address:port" string. For
        // example (5,10) sorts before (10,60), which sorts before (10,20).
        int cmp = Integer.compare(this.getPriority(), o.getPriority());
        if (cmp == 0) {
            if (this.getWeight() < o.getWeight()) {
                return 1;
            }
            if (this.getWeight() > o.getWeight()) {
                return -1;
            }
            // This tie-break keeps distinct servers with equal priority and weight apart in a
            // TreeSet. A TreeSet treats compareTo == 0 as a duplicate and drops it.
            return (serverAddress + ":" + port).compareTo(o.serverAddress + ":" + o.port);
        }

        return cmp;
    }

    @Override
    public int hashCode() {
        // Identity is port and serverAddress only. Priority, weight, ttl, status and access time
        // do not affect hashCode or equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + ((serverAddress == null) ? 0 : serverAddress.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DnsSrvRecord other = (DnsSrvRecord) obj;
        if (port == null) {
            if (other.port != null) {
                return false;
            }
        } else if (!port.equals(other.port)) {
            return false;
        }
        if (serverAddress == null) {
            if (other.serverAddress != null) {
                return false;
            }
        } else if (!serverAddress.equals(other.serverAddress)) {
            return false;
        }
        return true;
    }
}
