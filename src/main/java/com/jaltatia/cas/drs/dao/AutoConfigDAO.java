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
	 * @param loginName, email, handleType, handleLength, isEsmMultisiteEnabled, isAutoAMMlookupEnabled
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getAllUserSmgrSettings(String loginName,String email,
			CommAddrHandleType handleType, Integer handleLength, boolean isEsmMultisiteEnabled,
			boolean isAutoAMMlookupEnabled) throws CommonDataStoreException;

	/**
	 * This method will get presence server details
	 * @param loginName
	 * @param email
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getPresenceServerDetails(String loginName,String email)
			throws CommonDataStoreException;

	/**
	 * This method will get Conference server details
	 * @param loginName
	 * @param email
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getConferenceDetails(String loginName, String email)
			throws CommonDataStoreException;
	
	/**
	 * This method will get the AMM server details based on the given SMGR loginname or all
	 * the AMM server details if no loginname is provided.
	 * @param loginName
	 * @param email
	 * @param isAutoAMMlookupEnabled
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getAMMDetails(String loginName, String email,
			boolean isAutoAMMlookupEnabled) throws CommonDataStoreException;
	
	
	/**
	 * @param loginName
	 * @param email
	 * @param handleType
	 * @param handleLength
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getSIPDetails(
			String loginName, String email, CommAddrHandleType handleType, Integer handleLength)
			throws CommonDataStoreException;

	/**
	 * @param loginName
	 * @param email
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getEC500Details(
			String loginName,String email) throws CommonDataStoreException;

	/**
	 * This method will get the connected controller list
	 * @param loginName
	 * @param email
	 * @return
	 * @throws CommonDataStoreException
	 */
	public Map<String, Map<String, String>> getSipControllerList(String loginName,String email)
			throws CommonDataStoreException;
	

	/**
	 * This method returns the SMGR home locations and location prefixes for all the users in the input domain.
	 * The search for users is based on the devicegroups the user is associated with.
	 * @param loginName
	 * @param email
	 * @return A Map of userHandle and SMGRHomeLocationObject object
	 * @throws CommonDataStoreException
	 */
	public Map<String, SMGRHomeLocation> getUserSMGRHomeLocations(String loginName,
			String email) throws CommonDataStoreException;
	

	
	
	/**
	 * This method retrieves the SMGR home locations and location prefixes for all the users.
	 * The search for users is based on the devicegroups the user is associated with.
	 * @return smgrHomeLocation object List
	 * @throws CommonDataStoreException
	 */
	public List<SMGRHomeLocation> getAllHomeLocations()throws CommonDataStoreException;

	/**
	 * Method fetch the smgr login name from cas db for given sip extension
	 * 
	 * @param sipExtension
	 */
	public String getSmgrLoginName(String sipExtension) throws CommonDataStoreException;
}
