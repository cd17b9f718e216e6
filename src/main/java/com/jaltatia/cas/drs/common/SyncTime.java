/*
 * Serializable record of the most recent sync run: its type, time, processed count and status. The
 * time is copied on the way in and on the way out, so no caller shares the stored Timestamp
 * instance.
 */
package com.jaltatia.cas.drs.common;

import java.io.Serializable;
import java.sql.Timestamp;

public class SyncTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private Timestamp lastSyncTime;
	private long lastSyncCount;
	private String lastSyncStatus;
	private String syncType;

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public Timestamp getLastSyncTime() {
		// Throws NullPointerException if no time has been set yet.
		return new Timestamp(lastSyncTime.getTime());
	}

	public void setLastSyncTime(Timestamp lastSyncTime) {
		// A null argument throws NullPointerException here.
		this.lastSyncTime = new Timestamp(lastSyncTime.getTime());
	}

	public long getLastSyncCount() {
		return lastSyncCount;
	}

	public void setLastSyncCount(long lastSyncCount) {
		this.lastSyncCount = lastSyncCount;
	}

	public String getLastSyncStatus() {
		return lastSyncStatus;
	}

	public void setLastSyncStatus(String lastSyncStatus) {
		this.lastSyncStatus = lastSyncStatus;
	}

	@Override
	public String toString() {
		// Reads the field directly, so an unset time prints as "null" instead of throwing as the
		// getter does.
		return "SyncTime [syncType=" + syncType + ", lastSyncTime=" + lastSyncTime +
				", lastSyncCount=" + lastSyncCount + ", lastSyncStatus=" + lastSyncStatus + "]";
	}
}
