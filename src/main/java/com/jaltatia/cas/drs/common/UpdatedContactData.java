package com.jaltatia.cas.drs.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
 * This container class is used to hold updated contact data from AADS. 
 *
 */
public class UpdatedContactData {

	/**
	 * List of updated handles
	 */
	private List<String> listOfHandle = new ArrayList<String>();

	/**
	 * Key -Login Name  
	 * Value - AADS contact Data
	 */
	private Map<String, AADSContactData> mapLoginNameAADSContactData = new HashMap<String, AADSContactData>();

	/**
	 * Key -Handle 
	 * Value - Login Name 
	 */
	private Map<String, String> mapHandleToLoginName = new HashMap<String, String>();

	/**
	 * @return the listOfHandle
	 */
	public List<String> getListOfHandle() {
		// Returns the live list, not a copy; changes made by the caller alter this container.
		return listOfHandle;
	}

	/**
	 * @param handle the handle to add to listOfHandle
	 */
	public void addHandle(String handle) {
		// There is no duplicate check, so adding the same handle twice lists it twice.
		this.listOfHandle.add(handle);
	}

	/**
	 * @return the mapLoginNameAADSContactData
	 */
	public Map<String, AADSContactData> getMapLoginNameAADSContactData() {
		return mapLoginNameAADSContactData;
	}

	/**
	 * @param loginName
	 * @param aadsContactData
	 */
	public void setLoginNameAADSContactData(String loginName, AADSContactData aadsContactData) {
		// A repeated login name replaces the earlier contact data.
		this.mapLoginNameAADSContactData.put(loginName, aadsContactData);
	}

	/**
	 * @return the mapHandleToLoginName
	 */
	public Map<String, String> getMapHandleToLoginName() {
		return mapHandleToLoginName;
	}

	/**
	 * @param handle
	 * @param loginName
	 */
	public void setMapHandleToLoginName(String handle, String loginName) {
		// A repeated handle replaces its earlier login name; several handles may map to one login
		// name.
		this.mapHandleToLoginName.put(handle, loginName);
	}
	
	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "UpdatedContactData [listOfHandle=" + listOfHandle + ", mapLoginNameAADSContactData="
			+ mapLoginNameAADSContactData + ", mapHandleToLoginName=" + mapHandleToLoginName + "]";
	}
}
