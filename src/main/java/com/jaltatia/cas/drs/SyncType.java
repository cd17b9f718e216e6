package com.jaltatia.cas.drs;

/**
 * Category of Synchronization Process.
 * 
 * 
 * 
 */
public enum SyncType {
	/**
	 * This is for batch sync for the DRS service .
	 **/
	PPM_DRS_SERVICE 
	

}
