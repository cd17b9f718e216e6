/*
 * Holds one login name plus ten phone-related strings, filled through plain setters.
 * getAllPhoneNumber turns the phone fields into a label-to-number map for callers that want them
 * as a group. No field is validated or normalised, and any field may stay null.
 */
package com.jaltatia.cas.drs.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains all the phone number related information from smgr
 *
 */
public class SmgrPhoneNumbersObject {

	/**
	 * Identifies the owner only and is left out of the map built by getAllPhoneNumber.
	 */
	private String smgrLoginName;
	private String faxNumber;
	private String pager;
	private String workPhone;
	private String homePhone;
	private String mobilePhone;
	private String otherBusinessPhone;
	private String otherHomePhone;
	private String otherMobilephone;
	private String otherPager;
	private String cmExtension;

	public String getCmExtension() {
		return cmExtension;
	}

	public void setCmExtension(String cmExtension) {
		this.cmExtension = cmExtension;
	}
	
	public String getSmgrLoginName() {
		return smgrLoginName;
	}
	public void setSmgrLoginName(String smgrLoginName) {
		this.smgrLoginName = smgrLoginName;
	}

	public String getFaxNumber() {
		return faxNumber;
	}
	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	
	public String getOtherBusinessPhone() {
		return otherBusinessPhone;
	}
	public void setOtherBusinessPhone(String otherBusinessPhone) {
		this.otherBusinessPhone = otherBusinessPhone;
	}
	
	public String getOtherHomePhone() {
		return otherHomePhone;
	}
	public void setOtherHomePhone(String otherHomePhone) {
		this.otherHomePhone = otherHomePhone;
	}
	
	public String getOtherMobilephone() {
		return otherMobilephone;
	}
	public void setOtherMobilephone(String otherMobilephone) {
		this.otherMobilephone = otherMobilephone;
	}
	
	public String getOtherPager() {
		return otherPager;
	}
	public void setOtherPager(String otherPager) {
		this.otherPager = otherPager;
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

	/**
	 * Builds a new HashMap on every call, so changes the caller makes to it never reach this
	 * object, and its iteration order is not fixed.
	 */
	public Map<String,String> getAllPhoneNumber(){
		Map<String,String> allPhoneNumber = new HashMap<String, String>();
		// Null fields are skipped, but an empty string is still added. So a user with only
		// workPhone and mobilePhone set yields a map of exactly two entries.
		if(faxNumber != null){
			// Fax and Pager use capitalised labels. The other keys repeat the field names exactly,
			// including "otherMobilephone", so lookups must match these spellings.
			allPhoneNumber.put("Fax", faxNumber);
		}
		if(pager != null){
			allPhoneNumber.put("Pager", pager);
		}
		if(workPhone != null){
			allPhoneNumber.put("workPhone", workPhone);
		}
		if(homePhone != null){
			allPhoneNumber.put("homePhone", homePhone);
		}
		if(mobilePhone != null){
			allPhoneNumber.put("mobilePhone", mobilePhone);
		}
		if(otherBusinessPhone != null){
			allPhoneNumber.put("otherBusinessPhone", otherBusinessPhone);
		}
		if(otherHomePhone != null){
			allPhoneNumber.put("otherHomePhone", otherHomePhone);
		}
		if(otherMobilephone != null){
			allPhoneNumber.put("otherMobilephone", otherMobilephone);
		}
		if(otherPager != null){
			allPhoneNumber.put("otherPager", otherPager);
		}
		if(cmExtension != null){
			allPhoneNumber.put("cmExtension", cmExtension);
		}
		return allPhoneNumber;
	}
	
	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Unlike getAllPhoneNumber, this includes the login name and prints unset fields as
		// "null".
		return "SmgrPhoneNumbersObject [smgrLoginName=" + smgrLoginName
				+ ", faxNumber=" + faxNumber + ", pager=" + pager
				+ ", workPhone=" + workPhone + ", homePhone=" + homePhone
				+ ", mobilePhone=" + mobilePhone + ", otherBusinessPhone="
				+ otherBusinessPhone + ", otherHomePhone=" + otherHomePhone
				+ ", otherMobilephone=" + otherMobilephone + ", otherPager="
				+ otherPager + ", cmExtension=" + cmExtension + "]";
	}
	
	
	
}
