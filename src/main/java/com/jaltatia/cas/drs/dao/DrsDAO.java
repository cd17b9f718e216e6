package com.jaltatia.cas.drs.dao;

import com.jaltatia.cas.drs.common.AsmInstance;
import com.jaltatia.cas.drs.common.DrsStatus;
import com.jaltatia.cas.drs.common.KeySpaceInfo;
import com.jaltatia.cas.drs.common.SMGRDataObject;
import com.jaltatia.cas.drs.common.UpdatedContactData;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for DRS: SMGR user data, failed users, ASM instances, community info and health
 * status. The overloads that take a Connection let the caller supply the connection to use.
 */
public interface DrsDAO {


	public int getUserCount(long lastContextTimeNanos)  throws CommonDataStoreException;

	/**
	 * Get the login names of the updated users.
	 * 
	 * @param fetchSize
	 * @param offSet
	 * @param lastContextTimeNanos
	 * @return
	 * @throws CommonDataStoreException
	 */
	public List<String> getLoginNamesForUpdatedUsers(int fetchSize, int offSet, long lastContextTimeNanos) throws CommonDataStoreException;

	
	/**
	 * Returns the list of SMGRDataObject for the given query condition
	 * @param queryCondition
	 * @param limit
	 * @param offset
	 * @return
	 * @throws CommonDataStoreException
	 */
	public List<SMGRDataObject> retrieveSMGRData(String queryCondition, int limit, int offset) throws CommonDataStoreException;
	
	/**
	 * Overload without paging. The overload above takes limit and offset.
	 */
	public List<SMGRDataObject> retrieveSMGRData(String queryCondition) throws CommonDataStoreException;
	
	public List<SMGRDataObject> retrieveSMGRDataWithConferenceDetails(String queryCondition) throws CommonDataStoreException;
	
	
	/**
	 * Get the CSUserIds of the updated users.
	 * 
	 * @param lastContextTimeNanos
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Set<Long> getCSUserIdListForUpdatedUsers(long lastContextTimeNanos) throws CommonDataStoreException;

	
	public String findCurrentDRSStatus() throws CommonDataStoreException;
	
	/**
	 * Same lookup as above, on a connection the caller supplies.
	 */
	public String findCurrentDRSStatus(Connection connection) throws CommonDataStoreException;
	
	public Map<Long, List<AsmInstance>> findAsmInstances(List<Long> userList) throws CommonDataStoreException;
	
	/**
	 * Same lookup as above, on a connection the caller supplies.
	 */
	public Map<Long, List<AsmInstance>> findAsmInstances(List<Long> userList, Connection connection) throws CommonDataStoreException;
	
	/**
	 * Saves failed user.
	 * 
	 * @param loginName Handle Name of user to be saved.
	 */
	void saveFailedUser(String loginName);
	
	public long getLatestUpdatedTime() throws CommonDataStoreException;
	
	/**
	 * Retrieves contact data based on contextID
	 * @param lastContextTimeNanos
	 * @param newConectextTimeNanos
	 * @return
	 * @throws CommonDataStoreException
	 */
	public UpdatedContactData getAADSContactEventData(long lastContextTimeNanos,long newConectextTimeNanos) throws CommonDataStoreException;
	public AsmInstance findAsmDetailsForAADS(List<String> aadsAddresses) throws CommonDataStoreException;

	/**
	 * Same lookup as above, on a connection the caller supplies.
	 */
	public AsmInstance findAsmDetailsForAADS(List<String> aadsAddresses, Connection connection) throws CommonDataStoreException;

	public boolean checkIfProstgresIsUp() throws CommonDataStoreException;
	
	public Map<Long,List<KeySpaceInfo>> findUserCommunityInfo() throws CommonDataStoreException, IOException;
	
	public void deleteUserCommunities(List<Long> uniqueIds) throws CommonDataStoreException, IOException;
	
	/**
	 * This method finds whether user communities are changed or not since last sync
	 * 
	 * @param csUserId
	 * @return
	 * @throws CommonDataStoreException
	 */
	public boolean isUserCommunityChanged(long csUserId) throws CommonDataStoreException;
	
	public DrsStatus findDrsHealth() throws CommonDataStoreException;
	
	public String getSMGRLoginName(String address) throws CommonDataStoreException;
	
	public String fetchDataStorageClustering(Connection conn) throws CommonDataStoreException;

	/**
	 * Returns the list of SMGRDataObject for the given query condition
	 * @param queryCondition
	 * @param limit
	 * @param offset
	 * @param connection
	 * @return
	 * @throws CommonDataStoreException
	 */
	List<SMGRDataObject> retrieveSMGRData(String queryCondition, int limit, int offset, Connection connection)
		throws CommonDataStoreException;

	/**
	 * Same as the paged overload with a caller connection, but without limit and offset.
	 */
	List<SMGRDataObject> retrieveSMGRData(String queryCondition, Connection connection) throws CommonDataStoreException;


	/**
	 * Retrieve the list of login names of previously failed users.
	 * 
	 * @param count
	 * @return
	 */
	Set<String> getFailedUsers(int count);

	/**
	 * Deletes failed users with given login names.
	 * 
	 * @param loginNameSet
	 */
	void deleteFailedUsers(Set<String> loginNameSet);


	/**
	 * Returns the list of SMGRDataObject for the given query
	 * @param queryCondition
	 * @param limit
	 * @param offset
	 * @return
	 * @throws CommonDataStoreException
	 */
	List<SMGRDataObject> retrieveSMGRDataForAllQuery(String queryCondition, int limit, int offset)
		throws CommonDataStoreException;

	/**
	 * Takes the same paging arguments as retrieveSMGRDataForAllQuery.
	 */
	List<SMGRDataObject> retrieveSMGRDataForEnhancedSearchQuery(String queryCondition, int limit, int offset)
		throws CommonDataStoreException;

	/**
	 * Deletes user details of deleted users.
	 * 
	 */
	void deleteDataForDeletedUser();
	
	Set<String> getLogInNameInStagingData(Set<String> logInNameSet) throws CommonDataStoreException; 
	
	/**
	 * This method is used to find cm extension value for given login name
	 * @param loginName
	 * @return
	 */
	public String findCMExension(String loginName) throws CommonDataStoreException;
	
	/**
	 * This method is used to get the loginName mapped to given handle
	 * @param handleName
	 */
	public String getLogInNameFromHandleAADSStagingData(String handleName) throws CommonDataStoreException;

}
