/*
 * Mutable holder for one user's record: names, language, phone numbers, handles, address entries,
 * a credentials map, conference details, department and last update time. The phone and address
 * lists belong to the object: setters append to them and getters return read-only views.
 * getHandleData filters the stored handles according to a system property read once at class load.
 * toString prints every field except the address list under its own label.
 */
package com.jaltatia.cas.drs.common;

import com.jaltatia.cas.drs.dao.util.DAOConstants;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMGRDataObject {
	private List<String> attributeLabels;
	private String firstName;
	private String lastName;
	private String firstNameASCII;
	private String preferredLanguage;
	private String lastNameASCII;
	private String pager;
	private String workPhone;
	private String faxNumber;
	private List<SMGRHandleData> handleData;
	/**
	 * Created eagerly and never replaced, so the list is never null; setPhoneNumberList only
	 * appends to it.
	 */
	private List<SmgrPhoneNumbersObject> phoneNumberList = new ArrayList<SmgrPhoneNumbersObject>();
	private List<SmgrAddressObject> addressList = new ArrayList<SmgrAddressObject>();
	private String smgrLoginName;
	private String imGateway;
	/**
	 * No setter exists; callers fill this map through the live reference returned by
	 * getCredentialMap.
	 */
	private Map<String, String> credentialMap = new HashMap<String, String>();
	private Timestamp lastUpdatedTime;
	private String displayName;
	// Conference details information
	private List<ConferenceDetails> conferenceDetails;
	private String department;

	/**
	 * Boolean.getBoolean is true only if the system property exists and equals "true", ignoring
	 * case. It is read once when the class loads, so setting the property afterwards has no
	 * effect.
	 */
	private static final boolean ALL_COMM_PROFILE_SELECTION = Boolean.getBoolean("com.jaltatia.cas.smgr.commprfile.selection.ALL");
	
	private static final Logger LOGGER = LoggerManager
	.getLogger(SMGRDataObject.class.getName());
	

	public List<ConferenceDetails> getConferenceDetails() {
		return conferenceDetails;
	}

	public void setConferenceDetails(List<ConferenceDetails> conferenceDetails) {
		this.conferenceDetails = conferenceDetails;
	}

	public List<SmgrPhoneNumbersObject> getPhoneNumberList() {
		// A read-only view of the internal list: later appends through the setter show up in it,
		// but calling add on the view throws UnsupportedOperationException.
		return Collections.unmodifiableList(phoneNumberList);
	}

	public void setPhoneNumberList(List<SmgrPhoneNumbersObject> phoneNumberList) {
		// Appends instead of replacing: lists of 2 and then 3 entries leave 5. A null argument
		// throws NullPointerException.
		this.phoneNumberList.addAll(phoneNumberList);
	}
	
	public List<SmgrAddressObject> getAddressList() {
		return Collections.unmodifiableList(addressList);
	}

	public void setAddressList(List<SmgrAddressObject> addressList) {
		// Appends to the internal list, the same way as setPhoneNumberList. The getter returns a
		// read-only view.
		this.addressList.addAll(addressList);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstNameASCII() {
		return firstNameASCII;
	}

	public void setFirstNameASCII(String firstNameASCII) {
		this.firstNameASCII = firstNameASCII;
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public String getLastNameASCII() {
		return lastNameASCII;
	}

	public void setLastNameASCII(String lastNameASCII) {
		this.lastNameASCII = lastNameASCII;
	}

	public String getPager() {
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getFaxNumber() {
		return faxNumber;
	}

	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public List<String> getAttributeLabels() {
		return attributeLabels;
	}

	public void setAttributeLabels(List<String> attributeLabels) {
		this.attributeLabels = attributeLabels;
	}

	/**
	 * With the property false, a new list is built on each call, and a null handleData gives an
	 * empty list. Example: of three handles, one from the default profile, one whose type is in
	 * DAOConstants.nonHandleSet, and one neither, the first two come back in their original order.
	 * With the property true, the stored list itself is returned, which may be null and can be
	 * modified.
	 */
	public List<SMGRHandleData> getHandleData() {
		//unless all comm profiles are selected, return only handles of the default comm profile and non-handle entries
	    if (!ALL_COMM_PROFILE_SELECTION) {
	    	List<SMGRHandleData> listOfHandle = new ArrayList<SMGRHandleData>();
	    	for (SMGRHandleData  smgrHandleData : handleData == null ? Collections.<SMGRHandleData>emptyList() : handleData) {
	    		LOGGER.logBuilderFine("Handle Type , should we return this ? ..", smgrHandleData.getHandleType());	    			
	    		if (smgrHandleData.isFromDefaultCommProfile() || DAOConstants.nonHandleSet.contains(smgrHandleData.getHandleType())) {
	    			listOfHandle.add(smgrHandleData);
	    		}
	    	}	    	
	    	return listOfHandle;
	    }
		return handleData;
	}

	public void setHandleData(List<SMGRHandleData> handleData) {
		this.handleData = handleData;
	}
	
	/**
	 * Creates the list lazily, so handles can be added without calling setHandleData first. If
	 * setHandleData supplied a list, the handle is added to that caller's list.
	 */
	public void addHandle(SMGRHandleData handleDataObject){
		if (null == handleData){
			handleData = new ArrayList<SMGRHandleData>();
		}
		handleData.add(handleDataObject);
	}

	public String getSmgrLoginName() {
		return smgrLoginName;
	}

	public void setSmgrLoginName(String smgrLoginName) {
		this.smgrLoginName = smgrLoginName;
	}

	public String getImGateway() {
		return imGateway;
	}

	public void setImGateway(String imGateway) {
		this.imGateway = imGateway;
	}

	public Map<String, String> getCredentialMap() {
		return credentialMap;
	}

	public Timestamp getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(Timestamp lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartment() {
		return department;
	}

	@Override
	public String toString() {
		// The address list prints as "[]" when empty and as its entries otherwise, under the label
		// localityName.
		return "SMGRDataObject [attributeLabels=" + attributeLabels
				+ ", firstName=" + firstName + ", lastName=" + lastName
				+ ", firstNameASCII=" + firstNameASCII
				+ ", preferredLanguage=" + preferredLanguage
				+ ", lastNameASCII=" + lastNameASCII + ", pager=" + pager
				+ ", workPhone=" + workPhone + ", faxNumber=" + faxNumber
				+ ", handleData=" + handleData + ", phoneNumberList="
				+ phoneNumberList + ", smgrLoginName=" + smgrLoginName
				+ ", imGateway=" + imGateway + ", credentialMap="
				+ credentialMap + ", lastUpdatedTime=" + lastUpdatedTime
				+ ", displayName=" + displayName + ", conferenceDetails="
				+ conferenceDetails + ", department=" + department + ","
				+"localityName="+(addressList.isEmpty() ? "[]" : addressList) + "]";
	}
}
