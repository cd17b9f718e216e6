/*
 * Record for one incoming entry: a unique id, a user id, old and new lists of ids, and a
 * timestamp. The fields are final, but the lists are stored as passed, so later changes by the
 * caller show through. Instances sort by unique id only.
 */
package com.jaltatia.cas.drs.common;

import java.util.List;

/**
 * Object to store the incoming AADS record information.
 */
public final class KeySpaceInfo implements Comparable<KeySpaceInfo> {

	private final Long uniqueId;
	private final Long userId;
	private final List<Long> oldAsmInstances;
	private final List<Long> newAsmInstances;
	private final long timestamp;

	public KeySpaceInfo(Long uniqueId, Long userId, List<Long> oldAsmInstances,
			List<Long> newAsmInstances, long timestamp) {
		this.uniqueId = uniqueId;
		this.userId = userId;
		this.oldAsmInstances = oldAsmInstances;
		this.newAsmInstances = newAsmInstances;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public Long getUserId() {
		return userId;
	}

	public List<Long> getOldAsmInstances() {
		return oldAsmInstances;
	}

	public List<Long> getNewAsmInstances() {
		return newAsmInstances;
	}

	@Override
	public int compareTo(KeySpaceInfo newKeySpaceInfo) {
		Long comparingId = newKeySpaceInfo.getUniqueId();
		return uniqueId.compareTo(comparingId);
	}
}
