/*
 * Gathers the string keys under which PPM contact data is read and written, grouped into contact
 * identity and name fields, PPM address and SIP login fields, nested phone and endpoint data, an
 * update timestamp, and a final collection name.
 */
package com.jaltatia.cas.drs.ppm.constants;

/**
 * Constants for keys used to store PPM contact data.
 * 
 */
public class PPMConstants {

	/**
	 * Each value is the literal stored key name, so renaming one would stop matching data already
	 * written under the old name.
	 */
	public static final String CSUSERID = "csuserid";
	public static final String LOGIN_NAME = "smgrloginNm";
	public static final String CONTACT_ID = "cscontactid";
	public static final String ADDRESS = "address";
	public static final String FIRST_NAME = "fNm";
	/**
	 * Only the first, last and display names have ASCII counterparts; the middle name has none.
	 */
	public static final String FIRST_NAME_ASCII = "fNmAscii";
	public static final String LAST_NAME = "lNm";
	public static final String LAST_NAME_ASCII = "lNmAscii";
	public static final String MIDDLE_NAME = "mNm";
	public static final String NOTES = "notes";
	public static final String DISPLAY_NAME = "dispNm";
	public static final String DISPLAY_NAME_ASCII = "dispNmAscii";
	public static final String ENDPT_DISPLAY_NAME = "endptdisplaynm";
	public static final String DESCRIPTION = "description";
	public static final String GROUP = "group";
	public static final String PARENT_GROUP = "parentgroup";
	public static final String EMAIL = "email";
	public static final String IMHANDLE = "imhandle";
	public static final String IS_BUDDY = "isbuddy";
	public static final String IS_DELETD = "isDeleted";
	public static final String PREFERRED_LANG = "perflang";
	
	public static final String PPM_ADDR = "ppmaddr";
	public static final String PPM_ALIAS = "ppmalias";
	public static final String USER_NAME = "sipusername";
	public static final String PASSWORD = "sipuserpassword";
	public static final String VIDEOCAPABLE = "videocapable";
	
	public static final String CONTACT_PHONE_DATA = "contactphonedata";
	public static final String END_POINT_DATA = "endptdata";
	
	public static final String LAST_UPDATED_TIME = "lstUpDtTm";
	
	public static final String PPM_CONTACT_CF = "ppm_contacts";
	
	/**
	 * The private constructor stops instantiation, since the class carries only static constants.
	 */
	private PPMConstants() {

	}

}
