package com.jaltatia.cas.drs.dao;

import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.util.List;

public interface PPMPostgressDataStore {
	
	/*
	 * This will return the PPMData for the given number of users. The user iteration will start after 
	 * lastUserRetrieved.
	 */
	public List<PPMData> getPPMData(int applicableUsersCount, int allowedFetchSize, String lastUserRetrieved) throws CommonDataStoreException;
	
}
