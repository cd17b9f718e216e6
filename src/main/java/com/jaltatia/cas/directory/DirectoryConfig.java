package com.jaltatia.cas.directory;

/**
 * The settings for one LDAP directory, from which DirectoryFactory builds a
 * DirectoryServiceJndiImpl.
 */
public interface DirectoryConfig {

    /**
     * Sets URL which defines the connection to LDAP server
     *
     * @param url the LDAP server URL to set
     */
    void setUrl(String url);

    /**
     * Gets URL which defines the connection to LDAP server
     *
     * @return the ldapUrl
     */
    String getUrl();

    /**
     * Sets bind DN - Privileged user which will establish the connection to LDAP
     * server
     *
     * @param bindDN the bindDN to set
     */
    void setBindDN(String bindDN);

    /**
     * Gets bind DN - Privileged user which will establish the connection to LDAP
     * server
     *
     * @return the bindDN
     */
    String getBindDN();

    /**
     * Sets bind credential - password of the privileged user which will establish the connection to LDAP
     * server
     *
     * @param bindCredential the bindCredential to set
     */
    void setBindCredential(String bindCredential);

    /**
     * Gets bind credential - password of the privileged user which will establish the connection to LDAP
     * server
     *
     * @return the bindCredential
     */
    String getBindCredential();

    /**
     * Sets Base Context DN that is the root of subtree that will be searched for a
     * user
     *
     * @param ctx the ctx to set
     */
    void setBaseCtxDN(String ctx);

    /**
     * Gets Base Context DN that is the root of subtree that will be searched for a
     * user
     *
     * @return the ctx
     */
    String getBaseCtxDN();

    /**
     * Sets uid attribute id
     *
     * @param uidAttributeID the uidAttributeID to set
     */
    void setUidAttributeID(String uidAttributeID);

    /**
     * Gets uid attribute id
     *
     * @return the uidAttributeID
     */
    String getUidAttributeID();

    /**
     * Sets search scope
     *
     * @param searchScope the searchScope to set
     */
    void setSearchScope(int searchScope);

    /**
     * Gets search scope
     *
     * @return the searchScope
     */
    int getSearchScope();

    /**
     * Indicates whether secure LDAP connection is used
     *
     * @return the isSecure
     */
    boolean isSecure();

    /**
     * Sets secure LDAP flag
     *
     * @param isSecure the isSecure to set
     */
    void setSecure(boolean isSecure);

    /**
     * Gets role filter
     *
     * @return the roleFilter
     */
    String getRoleFilter();

    /**
     * Sets role filter
     *
     * @param roleFilter the roleFilter to set
     */
    void setRoleFilter(String roleFilter);

    /**
     * Gets roles Context DN
     *
     * @return the rolesCtxDN
     */
    String getRolesCtxDN();

    /**
     * Sets roles Context DN
     *
     * @param rolesCtxDN the rolesCtxDN to set
     */
    void setRolesCtxDN(String rolesCtxDN);

    /**
     * Gets roles Context Attribute ID
     *
     * @return the roleAttributeID
     */
    String getRoleAttributeID();

    /**
     * Sets roles Context Attribute ID
     *
     * @param roleAttributeID the roleAttributeID to set
     */
    void setRoleAttributeID(String roleAttributeID);

    /**
     * @return the roleAttributeIsDN
     */
    boolean isRoleAttributeDN();

    /**
     * @param roleAttributeIsDN the roleAttributeIsDN to set
     */
    void setRoleAttributeIsDN(boolean roleAttributeIsDN);

    /**
     * Get Roles Context Name Attribute ID
     *
     * @return roleNameAttributeID
     */
    String getRoleNameAttributeID();

    /**
     * Sets Roles Context Name Attribute ID
     *
     * @param roleNameAttributeID the roleNameAttributeID to set
     */
    void setRoleNameAttributeID(String roleNameAttributeID);

    /**
     * Gets Roles Recursive option
     *
     * @return the roleRecursion
     */
    boolean isRoleRecursion();

    /**
     * Sets Roles Recursive option
     *
     * @param roleRecursion the roleRecursion to set
     */
    void setRoleRecursion(boolean roleRecursion);

    /**
     * @return the allowEmptyPasswords
     */
    boolean isAllowEmptyPasswords();

    /**
     * Sets Allow Empty Passwords option
     *
     * @param allowEmptyPasswords the allowEmptyPasswords to set
     */
    void setAllowEmptyPasswords(boolean allowEmptyPasswords);

    /**
     * Gets Administrative Role Name
     *
     * @return the adminRoleString
     */
    String getAdminRoleString();

    /**
     * Sets Administrative Role Name
     *
     * @param adminRoleString the adminRoleString to set
     */
    void setAdminRoleString(String adminRoleString);

    /**
     * Gets User Role Name
     *
     * @return the usersRoleString
     */
    String getUsersRoleString();

    /**
     * Sets User Role Name
     *
     * @param usersRoleString the usersRoleString to set
     */
    void setUsersRoleString(String usersRoleString);

    /**
     * Gets Auditor Role Name
     *
     * @return the auditorRoleString
     */
    String getAuditorRoleString();

    /**
     * Sets Auditor Role Name
     *
     * @param auditorRoleString the auditorRoleString to set
     */
    void setAuditorRoleString(String auditorRoleString);

    /**
     * Gets language code as used for directory locale
     *
     * @return the languageCode
     */
    String getLanguageCode();

    /**
     * Sets language code for directory locale
     *
     * @param languageCode the languageCode to set
     */
    void setLanguageCode(String languageCode);

    /**
     * Identifies this directory. The interface sets no format or uniqueness rule for it.
     */
    void setDirectoryId(String directoryId);

    String getDirectoryId();

    /**
     * Gets Active Users Filter
     *
     * @return the activeUsersFilter
     */
    String getActiveUsersFilter();

    /**
     * Gets Only Active Users Filter
     *
     * @return the OnlyActiveUsersFilter
     */
    String getOnlyActiveUsersFilter();

    /**
     * Extra filter text kept alongside the role and active-user filters. This interface does not
     * say how it is combined with them.
     */
    void setAdditionalFilter(String additionalFilter);

    String getAdditionalFilter();

    /**
     * Sets the value returned by getActiveUsersFilter. No setter is declared here for
     * getOnlyActiveUsersFilter.
     */
    void setActiveUsersFilter(String activeUsersFilter);

    /**
     * Gets the attribute name set through setLastUpdatedTimeAttr.
     */
    String getLastUpdatedTimeAttr();

    /**
     * Sets the attribute to be used when retrieving and managing time and date
     *
     * @param lastUpdatedTimeAttr the lastUpdatedTimeAttr for the directory
     */
    void setLastUpdatedTimeAttr(String lastUpdatedTimeAttr);

    /**
     * Gets the LDAP Type
     *
     * @return the ldapType
     */
    String getLdapType();

    /**
     * Sets the LDAPType
     */
    void setLdapType(String ldapType);


	/**
	 * @param provenance the directory provenance to set
	 */
	void setDirectoryProvenance(int provenance);

	/**
	 * @return the directory provenance
	 */
	int getDirectoryProvenance();
	
	 /**
	  * A further role name held alongside the administrative, user and auditor role names.
	  */
	 void setServiceAdminRoleString(String serviceAdminRoleString);

	  String getServiceAdminRoleString();
	  
	  /**
	   * Sets the service maintenance role name that getServiceMaintenanceRoleString returns.
	   */
	  void setServiceMaintenanceRoleString(String serviceMaintenance);

	  String getServiceMaintenanceRoleString();
	  
	 /**
	  * Gets the security administration role name given to setSecurityAdminRoleString.
	  */
	 String getSecurityAdminRoleString();
	 
	 void setSecurityAdminRoleString(String securityAdministrationSearchString);

	/**
	 * Kept apart from the URL; this interface does not keep the address and the URL consistent.
	 */
	void setLdapAddress(String ldapAddress);

	String getLdapAddress();
	
	/**
	 * The port is held as a String, so nothing here checks that it is numeric or in range.
	 */
	void setLdapPort(String ldapPort);

	String getLdapPort();
    

    /**
     * This method enables/disables consolidated lookup
     * @param dnsEnabled
     */
    public void setDNSEnabled(boolean dnsEnabled);

    /**
     * Returns if consolidated lookup should be done on this directory
     * @return  boolean true if lookup has to be done
     */
    public boolean isDNSEnabled();

}
