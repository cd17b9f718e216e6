/*
 * Mutable holder for one handle: type, subtype, value, credential, domain name, and a flag marking
 * whether it came from the default comm profile. SMGRDataObject.getHandleData reads that flag when
 * filtering. toString hides the value for password-type handles.
 */
package com.jaltatia.cas.drs.common;

import com.jaltatia.cas.common.CommonUtils;

public class SMGRHandleData {
	private String handleType;
	private String handleSubType;
	private String value;
	/**
	 * Printed in place of the value when the handle type contains "password".
	 */
	private static final String PASSWORDLOG = "*****";
	private String credential;
	// whether this handle comes from the default comm profile
	private boolean fromDefaultCommProfile ;	
	private String  domainname;

	public SMGRHandleData() {
		super();
	}

	public SMGRHandleData(String handleType, String handleSubType, String value) {
		super();
		this.handleType = handleType;
		this.handleSubType = handleSubType;
		this.value = value;
	}

	public String getHandleType() {
		return handleType;
	}

	public void setHandletype(String handleType) {
		this.handleType = handleType;
	}

	public String getHandleSubType() {
		return handleSubType;
	}

	public void setHandlesubtype(String handleSubType) {
		this.handleSubType = handleSubType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
	
	public String getDomainname() {
		return domainname;
	}

	public void setDomainname(String domainname) {
		this.domainname = domainname;
	}
	

	public boolean isFromDefaultCommProfile() {
		return fromDefaultCommProfile;
	}

	public void setFromDefaultCommProfile(boolean fromDefaultCommProfile) {
		this.fromDefaultCommProfile = fromDefaultCommProfile;
	}

	@Override
	public String toString() {
		// The value is hidden only when handleType passes the CommonUtils check and contains the
		// lowercase text "password". The match is case-sensitive, so a type "Password" prints its
		// value in full. Neither branch prints credential or domainname.
		if (!CommonUtils.isAnyStringsNullOrEmpty(handleType) && handleType.contains("password"))
			return "SMGRHandleData [handleType=" + handleType
					+ ", handleSubType=" + handleSubType + ", value="
					+ "  " + PASSWORDLOG + " isDefaultCommProfile " + isFromDefaultCommProfile()+"]";
		else
			return "SMGRHandleData [handleType=" + handleType
					+ ", handleSubType=" + handleSubType + ", value=" + " "
					+ value + " isDefaultCommProfile " + isFromDefaultCommProfile()+  "]";
	}

}
