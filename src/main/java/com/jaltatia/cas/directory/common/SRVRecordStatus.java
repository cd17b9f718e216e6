package com.jaltatia.cas.directory.common;

/**
 * SRV Record server status
 *
 */
public enum SRVRecordStatus {
    /** Server is running */
    RUNNING,
    /** Server is not running */
    DOWN
}
