/*
 * Declares saving PPMData lists, reading them in pages filtered by last sync time and login names,
 * and counting users updated since a sync time.
 */
package com.jaltatia.cas.drs.dao;

import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.util.List;

public interface PPMDataStore {
	
	public void savePPMData(List<PPMData> ppmDataList) throws CommonDataStoreException;
	
	public List<PPMData> getPPMData(int index, int pageSize, long lastSyncTimeRetrieved,	List<String> loginNames) throws CommonDataStoreException;
	
	public long getUpdatedUserCount(long lastSynTimeRetrieved) throws CommonDataStoreException;
	
}
