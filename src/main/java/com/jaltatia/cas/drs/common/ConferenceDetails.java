/*
 * Mutable holder for one conference entry: bridge, security code, moderator PIN, event conference
 * code and login name. Its toString hides the two codes.
 */
package com.jaltatia.cas.drs.common;

public class ConferenceDetails {
	private String bridge;
	private String securityCode;
	private String moderatorPin;
	private String eventConfCode;
	private String loginName;
	
    public String getBridge() {
		return bridge;
	}
	public void setBridge(String bridge) {
		this.bridge = bridge;
	}
	public String getSecurityCode() {
		return securityCode;
	}
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}
	public String getModeratorPin() {
		return moderatorPin;
	}
	public void setModeratorPin(String moderatorPin) {
		this.moderatorPin = moderatorPin;
	}
	public String getEventConfCode() {
		return eventConfCode;
	}
	public void setEventConfCode(String eventConfCode) {
		this.eventConfCode = eventConfCode;
	}
	
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	@Override
	public String toString() {
		// securityCode and moderatorPin are never read here. Each always prints as fixed
		// asterisks, whether or not it is null, so logging this object does not reveal them.
		StringBuilder builder = new StringBuilder();
		builder.append("ConferenceDetails [bridge= ");
		builder.append(bridge);
		builder.append(" , securityCode=");
         builder.append("******");
		builder.append(", moderatorPin= "); 
	    builder.append(" ******");
		builder.append(", eventConfCode= ");
		builder.append(eventConfCode);
		builder.append(", loginName= ");
		builder.append(loginName);
		builder.append(" ]");
		return builder.toString();
	}

	
	
}
