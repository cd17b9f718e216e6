/*
 * Reads one page of user ids from CSUSER and builds, for each user, a list of contacts from two
 * sources. The first source is the members of the user's default contact list, filled in from each
 * member's own CSUSER row. The second is the user's private contacts with their addresses.
 * getPPMData runs the flow: getUserIdList pages the ids, processResult and populateCSUserData
 * build the member contacts, getPrivateContactsForUser builds the private ones, and
 * getPPMDataListFromContactMaps merges both maps in page order. getPPMData borrows one pooled
 * connection and shares it with the helper queries, while getUserIdList borrows and releases its
 * own. Each joined row adds one ContactPhoneData to its contact, so a contact with several
 * addresses appears once with several phone entries.
 */
package com.jaltatia.cas.drs.dao.impl;

import com.jaltatia.cas.drs.common.ContactPhoneData;
import com.jaltatia.cas.drs.common.PPMContact;
import com.jaltatia.cas.drs.common.PPMData;
import com.jaltatia.cas.drs.dao.PPMPostgressDataStore;
import com.jaltatia.cas.drs.dao.connection.ConnectionPoolImpl;
import com.jaltatia.cas.logger.Logger;
import com.jaltatia.cas.logger.LoggerManager;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Class responsible to perform PPM related operations.
 */

public class PPMPostgressDataStoreImpl implements PPMPostgressDataStore {

	/**
	 * The <code>String</code> object contains query for fetching user's Ids updated since a given time.
	 */
	private String preparedStatementForUserIdsWithTime = "SELECT  ID  FROM CSUSER WHERE userupdatedatetime >= ? LIMIT ? OFFSET ?";
	/**
	 * The <code>String</code> object contains query for fetching user's Ids.
	 */
	private String preparedStatementForUserIds = "SELECT  ID  FROM CSUSER LIMIT ? OFFSET ?";
	/**
	 * Logger reference.
	 */
	private static final Logger LOGGER = LoggerManager.getLogger(PPMPostgressDataStoreImpl.class.getName());
	
	/**
	 * Used for the error message.
	 */
	private static final String ERROR_DB = "Error acceessing the postgres database";
	
		
	/**
	 * The <code>String</code> object contains query for fetching all associated contacts from ContactList Member.
	 */
	private static final String ASSOCIATED_CONTACTS_QUERY = "select csuser.id as csuserid,csuser.loginname ,cscontactlistmember.*  from csuser , cscontactlist ,cscontactlistmember where csuser.defaultcontactlistid = cscontactlist.id and cscontactlist.id = cscontactlistmember.cscontactlistid  and csuser.id in ";
	
	/** Holds the CSUSER_DATA_QUERY  query data*/
	private static final String CSUSER_DATA_QUERY = "select id,givenname,givennameascii,displayname,displaynameascii,middlename,preferredlanguage,surnameascii,surname," +
	"updatedatetime,isdeleted,username,userpassword ,description from csuser where id in ";

	/**
	 * Joins each private contact to its addresses and category names, so the query returns one row
	 * per address. It ends with "in ", so callers append a parenthesised id list. The aliases
	 * csuserId and id are the columns processPrivateContactRS reads.
	 */
	private static final String PRIVATE_CONTACTS_QUERY = "select csuser.id as csuserId,csuser.loginname , cscontactaddress.label,cscontactaddress.altlabel,cscontactcategoryenum.name ," +
			"cscontact.id as id, cscontact.givenname,cscontact.givennameascii,cscontact.displayname,cscontact.displaynameascii," +
			"cscontact.middlename,cscontact.preferredlanguage, cscontact.surnameascii,cscontact.surname,cscontact.updatedatetime,cscontact.description," +
			"notes  from csuser,cscontact,cscontactaddress,cscontactcategoryenum  where csuser.id = cscontact.csuserid and cscontact.id=cscontactid  and cscontactcategoryenum.id = cscontactaddress.cscontactaddresscategoryid and csuserid in ";

	/* (non-Javadoc)
	 * @see com.jaltatia.cas.drs.dao.PPMPostgressDataStore#getPPMData(int, int, java.lang.String)
	 */
	@Override
	public List<PPMData> getPPMData(int offSet, int fetchSize, String date) throws CommonDataStoreException{

		// Returned still empty when the page holds no user ids.
		List<PPMData> dataList = new ArrayList<PPMData>();
		Statement stmt = null;
		ConnectionPoolImpl con = null;
		Connection connection = null;
		// The connection is taken before the try and released in finally. populateCSUserData and
		// getPrivateContactsForUser use it too and do not close it.
		con = ConnectionPoolImpl.getInstance();
		connection = con.getConnection();
		ResultSet handleResultSet = null;
		try {
			// getUserIdList takes fetchSize before offSet, the reverse of this method's parameter
			// order.
			List<Long> csUserIdList = getUserIdList(fetchSize,offSet,date);
			// With no ids the IN clause would have nothing to list, so the method returns early;
			// finally still releases the connection.
			if(csUserIdList.isEmpty())
			{
				return dataList;
			}
			stmt = connection.createStatement();
			StringBuilder querystmt = new StringBuilder(ASSOCIATED_CONTACTS_QUERY);
			// List.toString gives "[1, 2, 3]"; once the brackets are stripped, the query ends with
			// "in  ( 1, 2, 3 ) ".
			querystmt.append(" ( ").append(csUserIdList.toString()).append(" ) ");
			String query= querystmt.toString();
			// replaceChars with an empty replacement deletes every occurrence of the searched
			// character instead of substituting it.
			query = StringUtils.replaceChars(query, "[", "");
			query = StringUtils.replaceChars(query, "]", "");
			LOGGER.logBuilderFiner("ASSOCIATED_CONTACTS_QUERY :  "+query);
			handleResultSet = stmt.executeQuery(query);
			// Keyed first by owning user id, then by the member's cspersonid.
			Map<Long, Map<Long,PPMContact>> usersContactsMap = processResult(handleResultSet);
			LOGGER.logBuilderFine("Size of User's Map ",usersContactsMap.size());
			// Member ids from all owners go into one set, so a member listed by several users is
			// queried only once.
			Set<Long> contactIdsSet = getCSUserIdsFromContactListMembers(usersContactsMap);
			LOGGER.logBuilderFiner("ContactId set : ",contactIdsSet.toString());
			// populateCSUserData is skipped when no user has contact-list members.
			if(!contactIdsSet.isEmpty()){
				populateCSUserData(contactIdsSet, usersContactsMap, connection);
			}
			
			// Failures in this call are logged inside it and give an empty map, so it never aborts
			// the method. Only contact-list query errors reach the caller, as
			// CommonDataStoreException.
			Map<Long, Map<Long, PPMContact>> usersPrivateContactsMap = getPrivateContactsForUser(csUserIdList, connection);
			// Passing csUserIdList keeps the output in the order the ids were paged.
			dataList = getPPMDataListFromContactMaps(usersContactsMap, usersPrivateContactsMap, csUserIdList);
			LOGGER.logBuilderFiner("PPM User's size "+ dataList.size());
		} catch (SQLException e) {
			throw new CommonDataStoreException(e);
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				LOGGER.logException(e);
			}
			try {
				if (handleResultSet != null) {
					handleResultSet.close();
				}
			} catch (SQLException e) {
				LOGGER.logException(e);
			}
			// The borrowed connection goes back to the pool instead of being closed.
			if (connection != null) {
				con.releaseConnection(connection);
			}
		}
		return dataList;
	}
	
	/**
	 * Method getPPMDataListFromContactMaps.
	 * @param usersContactsMap Map<Long,Map<Long,PPMContact>>
	 * @param usersPrivateContactsMap Map<Long,Map<Long,PPMContact>>
	 * @param csUserIdList List<Long>
	 * @return List<PPMData>
	 */
	private List<PPMData> getPPMDataListFromContactMaps(Map<Long,Map<Long,PPMContact>> usersContactsMap, Map<Long, Map<Long, PPMContact>> usersPrivateContactsMap, List<Long> csUserIdList){
		// Users with contacts in neither map are left out, so the result can be shorter than
		// csUserIdList. For example, with ids [5, 7, 9], where 5 has only list members, 9 has only
		// private contacts and 7 has none, two entries come back, for 5 and then 9.
		List<PPMData> ppmDataList = new ArrayList<PPMData>();
		boolean contactFound;
		for (Long userId : csUserIdList) {
			contactFound = false;
			PPMData ppmData = new PPMData();
			ppmData.setCsUserId(userId);
			if(usersContactsMap.containsKey(userId))
			{
				contactFound = true;
				ppmData.getContactList().addAll(usersContactsMap.get(userId).values());
				//get username from any contact obj of user
				PPMContact contact = usersContactsMap.get(userId).values().iterator().next();
				// The login name is set only from contact-list members; a user with only private
				// contacts gets none here.
				ppmData.setCsUserLoginName(contact.getCsUserLoginName());
			}
			if(usersPrivateContactsMap.containsKey(userId))
			{
				contactFound = true;
				// Private contacts are appended after the list members in the same contact list.
				ppmData.getContactList().addAll(usersPrivateContactsMap.get(userId).values());
			}
			if(contactFound)
			{
				ppmDataList.add(ppmData);
			}
		}
		return ppmDataList;
	}
	
	/**
	 * Fetches the private contacts of the given users, keyed by user id and contact id.
	 * Returns an empty map if the query fails.
	 */
	private Map<Long, Map<Long, PPMContact>> getPrivateContactsForUser(List<Long> csUserIdList, Connection connection){
		Statement stmt = null;
		Map<Long, Map<Long, PPMContact>> usersPrivateContactsMap = new HashMap<Long, Map<Long,PPMContact>>();
		ResultSet rs = null;
		try {
			// Any SQLException is logged and swallowed, leaving the empty map created above as the
			// result.
			stmt = connection.createStatement();
			StringBuilder querystmt = new StringBuilder(PRIVATE_CONTACTS_QUERY);
			// The same bracket stripping as in getPPMData turns the id list into an IN clause.
			querystmt.append(" ( ").append(csUserIdList.toString()).append(" ) ");
			String query= querystmt.toString();
			query = StringUtils.replaceChars(query, "[", "");
			query = StringUtils.replaceChars(query, "]", "");
			LOGGER.logBuilderFiner("PRIVATE_CONTACTS_QUERY : " + query);
			rs = stmt.executeQuery(query);
			usersPrivateContactsMap = processPrivateContactRS(rs);
		}catch(SQLException e){
			LOGGER.logException(e);
		}finally{
			try{
			if(rs!=null){
				rs.close();
			}
			}catch (SQLException e) {
				LOGGER.logException(e);
			}
			try{
			if(stmt!=null){
				stmt.close();
			}
			}catch (SQLException e) {
				LOGGER.logException(e);
			}
		}
		return usersPrivateContactsMap;
	}
		
	
	/**
	 * Method populateCSUserData.
	 * @param contactIdsSet Set<Long>
	 * @param contactListMemberData Map<Long,Map<Long,PPMContact>>
	 * @param connection Connection
	 * @throws SQLException 
	 */
	private void populateCSUserData(Set<Long> contactIdsSet,Map<Long, Map<Long,PPMContact>> contactListMemberData, Connection connection ) throws SQLException {
		
		// getPPMData calls this only with a non-empty set, so the IN list is never empty.
		StringBuilder querystmt = new StringBuilder(CSUSER_DATA_QUERY);
		querystmt.append(" ( ").append(contactIdsSet.toString()).append(" ) ");
		String query = querystmt.toString();
		query = StringUtils.replaceChars(query, "[", "");
		query = StringUtils.replaceChars(query, "]", "");
		LOGGER.logBuilderFiner("CSUSER_DATA_QUERY : " + query);
		Statement stmt = null;
		ResultSet rs = null;
				
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			// Each CSUSER row is checked against every owner's member map, because one member can
			// appear under several owners. Every matching contact gets the same data.
			long userId=0;
			PPMContact contact ;
			while(rs.next()) {
				userId = rs.getLong("id");
				for(Map<Long,PPMContact> contactMap : contactListMemberData.values()) {
					contact = contactMap.get(userId);
					if(contact!=null){
						// An SQLException here reaches getPPMData after the statement is closed,
						// and is wrapped there.
						mergeUserDataToContact(contact,rs);	
					}
				}
			}
		}finally{			
			if(stmt!=null){
				try{
					stmt.close();}
				catch (SQLException e) {
					LOGGER.logException(e);
				}
			}
			if(rs!=null){
				try{
					rs.close();}
				catch (SQLException e) {
					LOGGER.logException(e);
				}
			}
		}
	}

	/**
	 * Method mergeUserDataToContact.
	 * @param contact PPMContact
	 * @param rs ResultSet
	 * @throws SQLException 
	 */
	private void mergeUserDataToContact(PPMContact contact, ResultSet rs) throws SQLException {
		
		// Copies from the current row; the caller must already have advanced rs with next().
		contact.setFirstName(rs.getString("givenname"));
		contact.setFirstNameAscii(rs.getString("givennameascii"));
		contact.setLastName(rs.getString("surname"));
		contact.setLastNameAscii(rs.getString("surnameascii"));
		contact.setDisplayName(rs.getString("displayname"));
		contact.setDisplayNameAscii(rs.getString("displaynameascii"));
		contact.setMiddleName(rs.getString("middlename"));
		contact.setPrefLang(rs.getString("preferredlanguage"));
		contact.setDeleted(rs.getBoolean("isdeleted"));
		// The timestamp is stored as epoch milliseconds.
		contact.setUpdateddateTime((rs.getTimestamp("updatedatetime")).getTime());
		contact.setUserName(rs.getString("username"));
		contact.setPassword(rs.getString("userpassword"));
		contact.setDescription(rs.getString("description"));
	}

	/**
	 * Method getCSUserIdsFromContactListMembers.
	 * @param contactListMemberData Map<Long,Map<Long,PPMContact>>
	 * @return Set<Long>
	 */
	private Set<Long> getCSUserIdsFromContactListMembers(Map<Long, Map<Long,PPMContact>> contactListMemberData) {
		// Takes the union of the inner keys; for example, {1:{10,11}, 2:{11,12}} gives {10,11,12}.
		Set<Long> csUserIds = new HashSet<Long>();
		Iterator<Map<Long,PPMContact>> itr = contactListMemberData.values().iterator();
		while(itr.hasNext())
		{
			csUserIds.addAll(itr.next().keySet());
			
		}
		return csUserIds;
	}

	/**
	 * Method processResult.
	 * @param rs ResultSet
	 * @return Map<Long,Map<Long,PPMContact>>
	 * @throws SQLException 
	 */
	private Map<Long,Map<Long,PPMContact>> processResult(ResultSet rs) throws SQLException {
		
		Map<Long,Map<Long,PPMContact>>  contactDataMap = new HashMap<Long,Map<Long,PPMContact>>();
			
		// These variables carry across rows and are reassigned from each row.
		Long csUserId = 0L;
		String csUserLoginName = null;
		Long csContactId = 0L;
		PPMContact ppmContact = null;
		  
		while(rs.next()) {
		csUserId = rs.getLong("csuserid");
		//store contactData in csUserid - Map. This will help to fetch correct userdata
		if(!contactDataMap.containsKey(csUserId)){
			Map<Long,PPMContact> contactListMemberData = new HashMap<Long,PPMContact>(); 
			contactDataMap.put(csUserId, contactListMemberData);
		}
		csUserLoginName = rs.getString("loginname");
		// The member's own id comes from cspersonid, selected through cscontactlistmember.*.
		csContactId =  rs.getLong("cspersonid");
		//store contact data in csContactId - contactData. This will help to merge data if there is multiple contacts with same cscontactid.
		if( !contactDataMap.get(csUserId).containsKey(csContactId)){
			ppmContact = new PPMContact();
			ppmContact.setCsUserId(csUserId);
			ppmContact.setCsUserLoginName(csUserLoginName);
			ppmContact.setCsContactId(csContactId);
			contactDataMap.get(csUserId).put(csContactId, ppmContact);
		}
			ppmContact  = contactDataMap.get(csUserId).get(csContactId);
			ContactPhoneData phoneData = new ContactPhoneData();
			phoneData.setLabel2(rs.getString("altlabel"));
			phoneData.setLabel1(rs.getString("label"));
			phoneData.setSpeedDialEnabled(rs.getBoolean("isspeeddial"));
			// The existing phone list is copied and one entry is appended. Three rows for member
			// 10 under user 1 give one contact with three ContactPhoneData entries.
			List<ContactPhoneData> phoneDataList = new ArrayList<ContactPhoneData>(ppmContact.getPhoneData());
			phoneDataList.add(phoneData);
			contactDataMap.get(csUserId).get(csContactId).setPhoneData(phoneDataList);
			//set isBuddy - Contact
			ppmContact.setBuddy(rs.getBoolean("ispresencebuddy"));
		}
		return contactDataMap; 
	}
	
	/**
	 * Groups private-contact rows by user id and then cscontact id. The scalar fields are
	 * rewritten from each row, so the last row for a contact sets them, while each row appends one
	 * ContactPhoneData with its labels and category name.
	 */
	private Map<Long, Map<Long, PPMContact>> processPrivateContactRS(ResultSet rs) throws SQLException {

		//CsUserId and PPMContact data for that
		Map<Long, Map<Long, PPMContact>> usersPrivateContactsMap = new HashMap<Long, Map<Long,PPMContact>>();
		Long csUserId = 0L; 
		while (rs.next()) {
			csUserId = rs.getLong("csuserid");
			if(!usersPrivateContactsMap.containsKey(csUserId))
			{
				Map<Long,PPMContact> privateContactData = new HashMap<Long, PPMContact>(); 
				usersPrivateContactsMap.put(csUserId, privateContactData);
			}
			String csUserLoginName = rs.getString("loginname");
			Long csContactId = rs.getLong("id");
			// A new contact is used only when none is stored yet. The put below stores it, so
			// later rows with the same id update the same object.
			PPMContact contact = usersPrivateContactsMap.get(csUserId).getOrDefault(csContactId, new PPMContact());
			contact.setCsUserId(csUserId);
			contact.setCsUserLoginName(csUserLoginName);
			contact.setCsContactId(csContactId);
			contact.setDescription(rs.getString("description"));
			contact.setDisplayName(rs.getString("displayname"));
			contact.setDisplayNameAscii(rs.getString("displaynameascii"));
			contact.setFirstName(rs.getString("givenname"));
			contact.setFirstNameAscii(rs.getString("givennameascii"));
			contact.setMiddleName(rs.getString("middlename"));
			contact.setPrefLang(rs.getString("preferredlanguage"));
			contact.setLastName(rs.getString("surname"));
			contact.setLastNameAscii(rs.getString("surnameascii"));
			// The timestamp is stored as epoch milliseconds.
			contact.setUpdateddateTime((rs.getTimestamp("updatedatetime")).getTime());
			contact.setNotes(rs.getString("notes"));
			ContactPhoneData phoneData = new ContactPhoneData();
			phoneData.setLabel2(rs.getString("altlabel"));
			phoneData.setLabel1(rs.getString("label"));
			phoneData.setCategory(rs.getString("name"));
			List<ContactPhoneData> phoneDataList = new ArrayList<ContactPhoneData>(contact.getPhoneData());
			phoneDataList.add(phoneData);
			contact.setPhoneData(phoneDataList);
			usersPrivateContactsMap.get(csUserId).put(csContactId, contact);
		}
		return usersPrivateContactsMap;
	}
	/**
	 * Method to prepare and execute query using preparedStatement.
	 * @return List<Long> - list of csUserId
	 * @param fetchSize int
	 * @param offSet int
	 * @param date String
	 * @throws CommonDataStoreException if error occurs
	 */ 
	public List<Long> getUserIdList(int fetchSize, int offSet, String date)throws CommonDataStoreException {
		
		// Stays empty when the query returns no rows.
		List<Long> userIdList = new ArrayList<Long>();
		PreparedStatement stmt = null;
		Connection connection = null;
		ResultSet rs = null;
		try {
		    // This connection is separate from the one getPPMData holds, and it is released in
		    // finally.
		    connection =ConnectionPoolImpl.getInstance().getConnection();
		    int paramIndex = 1;
		    // The date decides which query and how many parameters are used. With a date, the
		    // date, limit and offset take indexes 1, 2 and 3; without one, limit and offset take 1
		    // and 2.
		    if(date!=null){
		    	stmt = connection.prepareStatement(preparedStatementForUserIdsWithTime);
		    	// let the database convert the date text to the column type
		    	stmt.setObject(paramIndex++, date, Types.OTHER);

			}else{
				stmt = connection.prepareStatement(preparedStatementForUserIds);
			}
		    // fetchSize fills LIMIT and offSet fills OFFSET.
		    stmt.setInt(paramIndex++, fetchSize);
		    stmt.setInt(paramIndex, offSet);
		    
			rs = stmt.executeQuery();
			
			while(rs.next()){		
				//Fill the list with ids.	
				userIdList.add(rs.getLong("ID"));
				
			}
		} catch (SQLException e) {
			// Wraps the error with ERROR_DB, logs it, and rethrows it, so callers never get a
			// partial list.
			CommonDataStoreException exception= new CommonDataStoreException(ERROR_DB,e);
			LOGGER.logException(exception);
		    throw exception;
		
		}finally{
			
			
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				LOGGER.logException(e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				LOGGER.logException(e);
			}
			if (connection != null) {
				// Returns the connection to the same pool singleton it was borrowed from.
				ConnectionPoolImpl.getInstance().releaseConnection(connection);
			}
			
		}
		return userIdList;
	}
}
