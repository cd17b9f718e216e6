/*
 * Mutable address entry holding a login name and a locality name, which it can also expose as a
 * key-value map.
 */
package com.jaltatia.cas.drs.common;

import java.util.HashMap;
import java.util.Map;

public class SmgrAddressObject {

	private String smgrLoginName;
	private String localityName;
	
	public void setSmgrLoginName(String smgrLoginName) {
		this.smgrLoginName = smgrLoginName;
	}
	
	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}
	
	public String getSmgrLoginName(){
		return smgrLoginName;
	}
	
	public String getLocalityName() {
		return localityName;
	}
	
	/**
	 * Builds a new map on each call, so changes to the map do not affect this object. The key
	 * "LocalityName" is added only when localityName is non-null; otherwise the map is empty.
	 * smgrLoginName is never included.
	 */
	public Map<String,String> getAllAddress() {
		
		Map<String,String> allAddress = new HashMap<String,String>();
		
		if(null!=localityName){
			allAddress.put("LocalityName", localityName);
		}
	
		return allAddress;
	}
	
	@Override
	public String toString() {
		return "SmgrAddressObject [smgrLoginName=" + smgrLoginName
				+ ", localityName=" + localityName + "]";
	}

	
	
}
