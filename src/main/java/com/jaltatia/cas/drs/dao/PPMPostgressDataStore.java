package com.jaltatia.cas.drs.dao;

import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.util.List;

/**
 * Reads PPMData page by page. Repeat the call with offSet increased by fetchSize to walk all
 * matching users.
 */
public interface PPMPostgressDataStore {
	
	/*
	 * This will return the PPMData for the given number of users. The user iteration will start at 
	 * offSet, among the users updated since date (all users when it is null).
	 */
	public List<PPMData> getPPMData(int offSet, int fetchSize, String date) throws CommonDataStoreException;
	
}
