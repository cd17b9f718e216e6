package com.jaltatia.cas.drs.dao;

import com.jaltatia.cas.drs.common.SMGRHomeLocation;
import com.jaltatia.cas.drs.dao.util.CommAddrHandleType;
import com.jaltatia.cas.stores.cassandra.CommonDataStoreException;

import java.util.List;
import java.util.Map;

/**
 * This class used to hold the methods related to AutoConfig Feature
 *
 */
public interface AutoConfigDAO {
	/**
	 * This method will get All the Phone Number from smgr when number of records matching the given input 
	 * i.e DomainName or LoginName exceeds the maximum records supports by smgr web api in 
	 * one request, then this method makes multiple request to smgr to get all the number 
	 * related with input 
	 * @param smgrLoginname, domain , handleType, pagesize
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getAllUserSmgrSettings(String smgrLoginname,String domain,
			CommAddrHandleType handleType, Integer pageSize, boolean isFilterRequired,
			boolean isFirstRequest) throws CommonDataStoreException;

	/**
	 * This method will get presence server details
	 * @param loginName
	 * @param smgrLoginName
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getPresenceServerDetails(String loginName,String smgrLoginName)
			throws CommonDataStoreException;

	/**
	 * This method will get Conference server details
	 * @param domain
	 * @param login
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getConferenceDetails(String domain, String login)
			throws CommonDataStoreException;
	
	/**
	 * This method will get the AMM server details based on the given SMGR loginname or all
	 * the AMM server details if no loginname is provided.
	 * @param smgrLoginName
	 * @param domain
	 * @param filterRequired
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getAMMDetails(String smgrLoginName, String domain,
			boolean filterRequired) throws CommonDataStoreException;
	
	
	/**
	 * @param login
	 * @param domain
	 * @param handleType
	 * @param pageSize
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getSIPDetails(
			String login, String domain, CommAddrHandleType handleType, Integer pageSize)
			throws CommonDataStoreException;

	/**
	 * @param login
	 * @param domain
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getEC500Details(
			String login,String domain) throws CommonDataStoreException;

	/**
	 * This method will get the connected controller list
	 * @param loginName
	 * @param smgrLoginName
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getSipControllerList(String loginName,String smgrLoginName)
			throws CommonDataStoreException;
	

	/**
	 * This method returns the SMGR home locations and location prefixes for all the users in the input domain.
	 * The search for users is based on the devicegroups the user is associated with.
	 * @param domain
	 * @param smgrName
	 * @return A Map of userHandle and SMGRHomeLocationObject object
	 * @throws CommonDataStoreException
	 */
	public Map<String, SMGRHomeLocation> getUserSMGRHomeLocations(String domain,
			String smgrName) throws CommonDataStoreException;
	

	
	
	/**
	 * This method retrieves the SMGR home locations and location prefixes for all the users.
	 * The search for users is based on the devicegroups the user is associated with.
	 * @return smgrHomeLocation object List
	 * @throws CommonDataStoreException
	 */
	public List<SMGRHomeLocation> getAllHomeLocations()throws CommonDataStoreException;

	/**
	 * Method fetch the smgr login name from cas db for given login name
	 * 
	 * @param loginName
	 */
	public String getSmgrLoginName(String loginName) throws CommonDataStoreException;
}
