package com.jaltatia.cas.drs.common;

/**
 * The DRS health status text and the time it was last updated.
 */
public class DrsStatus {

    /**
     * Both fields are final and set once in the constructor, so an instance never changes.
     */
    private final String healthStatus;
    private final long healthUpdateTime;

    public DrsStatus(String healthStatus, long healthUpdateTime) {
        this.healthStatus = healthStatus;
        this.healthUpdateTime = healthUpdateTime;
    }

    public String getHealthStatus() {
        return healthStatus;
    }

    public long getHealthUpdateTime() {
        return healthUpdateTime;
    }
}
