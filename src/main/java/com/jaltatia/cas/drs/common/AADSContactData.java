/*
 * Mutable record for one contact: a login name, an append-only list of handles, primary and
 * secondary SM and CM address strings, a numeric user id and a deletion flag, all printed by
 * toString.
 */
package com.jaltatia.cas.drs.common;

import java.util.ArrayList;
import java.util.List;

public class AADSContactData {	
	
	private String 		loginname;
	/**
	 * Created here and never replaced, so the handle list is never null; setHandles only adds to
	 * it, and no getter exposes it.
	 */
	private List<String>	handles = new ArrayList<String>();
	private String  	primarySMAddress;
	private String		secondarySMAddress;
	private String		primaryCMAddress;
	private String		secondaryCMAddress;
	private long  		csUserId;
	private boolean 	isDeleted;
	
	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	/**
	 * Appends instead of replacing: two calls with [a] and then [b] leave [a, b]. A null argument
	 * makes ArrayList.addAll throw NullPointerException.
	 */
	public void setHandles(List<String> handles) {
		this.handles.addAll(handles);
	}

	public String getPrimarySMAddress() {
		return primarySMAddress;
	}

	public void setPrimarySMAddress(String primarySMAddress) {
		this.primarySMAddress = primarySMAddress;
	}

	public String getSecondarySMAddress() {
		return secondarySMAddress;
	}

	public void setSecondarySMAddress(String secondarySMAddress) {
		this.secondarySMAddress = secondarySMAddress;
	}

	public String getPrimaryCMAddress() {
		return primaryCMAddress;
	}

	public void setPrimaryCMAddress(String primaryCMAddress) {
		this.primaryCMAddress = primaryCMAddress;
	}

	public String getSecondaryCMAddress() {
		return secondaryCMAddress;
	}

	public void setSecondaryCMAddress(String secondaryCMAddress) {
		this.secondaryCMAddress = secondaryCMAddress;
	}

	public long getCsUserId() {
		return csUserId;
	}

	public void setCsUserId(long csUserId) {
		this.csUserId = csUserId;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	@Override
	public String toString() {
		// The print order differs from the field order: csUserId comes right after loginname, and
		// handles comes last.
		return "AADSContactData [loginname=" + loginname + ", csUserId="
				+ csUserId + ", primarySMAddress="
				+ primarySMAddress + ", secondarySMAddress="
				+ secondarySMAddress + ", primaryCMAddress=" + primaryCMAddress
				+ ", secondaryCMAddress=" + secondaryCMAddress + ", isDeleted="
				+ isDeleted + ", handles="
				+ handles + "]";
	}
	
	

}
