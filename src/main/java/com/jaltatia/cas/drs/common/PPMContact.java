package com.jaltatia.cas.drs.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * PPMContact is to hold the CSContact data for a PPMUser
 */
public class PPMContact implements Serializable {

	/**
	 * Fixed serialization version, so serialized forms stay readable after compatible field
	 * changes. Fields added later read as their defaults.
	 */
	private static final long serialVersionUID = 1L;

	// CS User ID of PPMUser this PPMContact belongs to
	private long csUserId;
	// CS User Login Name of PPMUser this PPMContact belongs to
	private String csUserLoginName;
	// Unique contact id associated with a Contact.
	private long csContactId;
	// Primary UCID (Buddy Address)
	private String csAddress;
	// First name of contact.
	private String firstName;
	// ASCII encoded first name.
	private String firstNameAscii;
	// Last name of contact.
	private String lastName;
	// ASCII encoded last name.
	private String lastNameAscii;
	// Middle name of contact.
	private String middleName;
	// Display name of contact.
	private String displayName;
	// ASCII encoded display name
	private String displayNameAscii;
	// Endpoint with highest priority associated with the contact.
	private String endPointDisplayName;
	// Preferred Language
	private String prefLang;
	// Name of the group under the parent group.
	private String group;
	// Parent Group of a group.
	private String parentGroup;
	// Indicates whether this contact has been deleted.
	private boolean isDeleted;
	// Indicates whether this contact is a Buddy or non-Buddy.
	private boolean isBuddy;

	private boolean isVideoCapable;
	private String userName;
	/**
	 * toString always prints **** in place of this value, so logging a contact does not print it.
	 */
	private String password;
	// Contact list id
	private long contactListId;
	// Notes for this contact.
	private String notes;
	// Phone numbers and endpoints related to this Contact. 
	private List<ContactPhoneData> phoneData;
	/**
	 * Endpoint entries. The getter never returns null.
	 */
	private List<EndPointData> endPointData;
	private long updateddateTime;
	//contact List entry description
    private String description;
    //Contact list entry PPM alias 
    private String ppmAlias;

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

	public long getCsContactId() {
		return csContactId;
	}

	public void setCsContactId(long csContactId) {
		this.csContactId = csContactId;
	}

	public String getCsAddress() {
		return csAddress;
	}

	public void setCsAddress(String csAddress) {
		this.csAddress = csAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstNameAscii() {
		return firstNameAscii;
	}

	public void setFirstNameAscii(String firstNameAscii) {
		this.firstNameAscii = firstNameAscii;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastNameAscii() {
		return lastNameAscii;
	}

	public void setLastNameAscii(String lastNameAscii) {
		this.lastNameAscii = lastNameAscii;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayNameAscii() {
		return displayNameAscii;
	}

	public void setDisplayNameAscii(String displayNameAscii) {
		this.displayNameAscii = displayNameAscii;
	}

	public String getEndPointDisplayName() {
		return endPointDisplayName;
	}

	public void setEndPointDisplayName(String endPointDisplayName) {
		this.endPointDisplayName = endPointDisplayName;
	}

	public String getPrefLang() {
		return prefLang;
	}

	public void setPrefLang(String prefLang) {
		this.prefLang = prefLang;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(String parentGroup) {
		this.parentGroup = parentGroup;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * Bean accessors name this property deleted, not isDeleted. The same holds for buddy and
	 * videoCapable.
	 */
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isBuddy() {
		return isBuddy;
	}

	public void setBuddy(boolean isBuddy) {
		this.isBuddy = isBuddy;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getContactListId() {
		return contactListId;
	}

	public void setContactListId(long contactListId) {
		this.contactListId = contactListId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Never null: an unset list reads as empty. The result is a read-only view, so callers cannot
	 * add entries through it. Later changes to the list passed to setPhoneData still show through.
	 */
	public List<ContactPhoneData> getPhoneData() {
		return phoneData == null ? Collections.<ContactPhoneData>emptyList() : Collections.unmodifiableList(phoneData);
	}

	/**
	 * Stores the caller's list itself, not a copy. Null is allowed and reads back as an empty
	 * list.
	 */
	public void setPhoneData(List<ContactPhoneData> phoneData) {
		this.phoneData = phoneData;
	}

	/**
	 * Never null, and read-only, as with getPhoneData.
	 */
	public List<EndPointData> getEndPointData() {
		return endPointData == null ? Collections.<EndPointData>emptyList() : Collections.unmodifiableList(endPointData);
	}

	/**
	 * Stores the caller's list itself. Null reads back as an empty list.
	 */
	public void setEndPointData(List<EndPointData> endPointData) {
		this.endPointData = endPointData;
	}
	
	public long getUpdateddateTime() {
		return updateddateTime;
	}

	public void setUpdateddateTime(long updateddateTime) {
		this.updateddateTime = updateddateTime;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getPpmAlias() {
		return ppmAlias;
	}

	public void setPpmAlias(String ppmAlias) {
		this.ppmAlias = ppmAlias;
	}
	
	public boolean isVideoCapable() {
		return isVideoCapable;
	}

	public void setVideoCapable(boolean isVideoCapable) {
		this.isVideoCapable = isVideoCapable;
	}

	/**
	 * Every field appears except the password, which is always printed as ****. phoneData and
	 * endPointData print the raw fields, so an unset list shows as null, not [].
	 */
	@Override
	public String toString() {
		return "PPMContact [csUserId=" + csUserId + ", csUserLoginName="
				+ csUserLoginName + ", csContactId=" + csContactId
				+ ", csAddress=" + csAddress + ", firstName=" + firstName
				+ ", firstNameAscii=" + firstNameAscii + ", lastName="
				+ lastName + ", lastNameAscii=" + lastNameAscii
				+ ", middleName=" + middleName + ", displayName="
				+ displayName + ", displayNameAscii=" + displayNameAscii
				+ ", endPointDisplayName=" + endPointDisplayName
				+ ", prefLang=" + prefLang + ", group=" + group
				+ ", parentGroup=" + parentGroup + ", isDeleted=" + isDeleted
				+ ", isBuddy=" + isBuddy + ", isVideoCapable=" + isVideoCapable 
				+ ", userName=" + userName + ", password=" + "****"
				+ ", contactListId=" + contactListId + ", notes=" + notes
				+ ", phoneData=" + phoneData + ", endPointData="
				+ endPointData + ", updateddateTime=" + updateddateTime
				+ ", description=" + description + ", ppmAlias=" + ppmAlias + "]";
	}
}
