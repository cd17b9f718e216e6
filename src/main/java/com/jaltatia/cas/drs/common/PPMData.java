package com.jaltatia.cas.drs.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PPMData is to hold the CSContact data for a 
 * specified PPMUser.
 */
public class PPMData  implements Serializable {
	private static final long serialVersionUID = 1L;

	// CS User ID 
	private long csUserId;

	// CS User Name
	private String csUserLoginName;

	// List to hold all contacts for this user. 
	private List<PPMContact> contactList = new ArrayList<PPMContact>();

	public long getCsUserId() {
		return csUserId;
	}

	public void setCsUserId(long csUserId) {
		this.csUserId = csUserId;
	}
	
	public String getCsUserLoginName() {
		return csUserLoginName;
	}

	public void setCsUserLoginName(String csUserLoginName) {
		this.csUserLoginName = csUserLoginName;
	}

	public List<PPMContact> getContactList() {
		return contactList;
	}

	/**
	 * Replaces the list itself. setContact then adds to whatever list was passed in, so a null or
	 * read-only list makes it fail.
	 */
	public void setContactList(List<PPMContact> contactList) {
		this.contactList = contactList;
	}
	
	/**
	 * Appends one contact. It does not replace the list despite its name.
	 */
	public void setContact(PPMContact contact) {
		this.contactList.add(contact);
	}

	@Override
	public String toString() {
		return "PPMData [csUserId=" + csUserId + ", csUserLoginName="
				+ csUserLoginName + ", contactList=" + contactList + "]";
	}
}
