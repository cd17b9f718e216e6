package com.jaltatia.cas.directory;

import com.jaltatia.cas.common.CommonUtils;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Class encapsulates a given ldap/ad server configuration elements.
 */
public class ServerConfigParams implements Serializable, Comparable<ServerConfigParams>
{

    private static final long serialVersionUID = 1L;
    private String ldapUrl = "";
    private String baseCtxDN = "";
    private String bindDN = "";
    private String bindCredential = "";
    private boolean isSecure = false;
    private String fqdn = "";
    private String serverType = "";
    private String serverPort = "";
    private boolean isAuthDirectory;
    private int provenance;
    private String uidAttrID = "";
    private final String serverId;
    private AdditionalAuthParams additionalAuthParams = null;
    private String activeUsersFilter = "";
    private String lastUpdatedTimeAttr = "";
    private boolean iwaSupport;
    private String ldapCertificate = "";
    private boolean certUpdated;
    private String parentServerId;
    private String additionalFilter = "";
    private String domain = "";
    private boolean isContactSearchDirectory;
    private boolean isDNSEnabled;

    public ServerConfigParams()
    {
        // A random id is drawn from 0..2147483646 and written as unpadded lowercase hex, so 255
        // becomes "ff". Uniqueness against other configurations is not checked here.
        this(Integer.toHexString(RandomUtils.nextInt(Integer.MAX_VALUE)));
    }

    public ServerConfigParams(String serverId)
    {
        this.serverId = serverId;
    }

    public ServerConfigParams(ServerConfigParams configToCopy)
    {
        // This copy keeps the source's serverId, so the copy and the original share the same
        // identity.
        this(configToCopy.serverId,
            configToCopy);
    }

    /**
     * Copy constructor
     * 
     * @param serverId
     * @param configToCopy
     */
    public ServerConfigParams(String serverId, ServerConfigParams configToCopy)
    {
        // The copy takes the serverId that is passed in, not the source's. ldapCertificate,
        // certUpdated and parentServerId are not copied and keep their defaults.
        this.ldapUrl = configToCopy.getLdapUrl();
        this.baseCtxDN = configToCopy.getBaseCtxDN();
        this.bindDN = configToCopy.getBindDN();
        this.bindCredential = configToCopy.getBindCredential();
        this.isSecure = configToCopy.isSecure();
        this.fqdn = configToCopy.getFqdn();
        this.serverType = configToCopy.getServerType();
        this.serverPort = configToCopy.getServerPort();
        this.isAuthDirectory = configToCopy.isAuthDirectory();
        this.provenance = configToCopy.getProvenance();
        this.uidAttrID = configToCopy.getUidAttrID();
        this.serverId = serverId;
        // This reads the raw filter through getOnlyActiveUsersFilter. getActiveUsersFilter would
        // fold in the additional filter, which is also copied below, so the copy would apply it
        // twice.
        this.activeUsersFilter = configToCopy.getOnlyActiveUsersFilter();
        this.lastUpdatedTimeAttr = configToCopy.lastUpdatedTimeAttr;
        this.iwaSupport = configToCopy.isIWASupport();
        this.additionalFilter = configToCopy.getAdditionalFilter();
        // AdditionalAuthParams is copied through its own copy constructor, so edits to the copy's
        // params do not reach the source. A null value stays null.
        this.additionalAuthParams = (configToCopy.getAdditionalAuthParams() != null) ? new AdditionalAuthParams(configToCopy.getAdditionalAuthParams())
                : null;
        this.domain = configToCopy.getDomain();
        this.isContactSearchDirectory = configToCopy.isContactSearchDirectory();
        this.isDNSEnabled = configToCopy.isDNSEnabled();

    }

    public String getDomain()
    {
        return this.domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * @return the ldapUrl
     */
    public String getLdapUrl()
    {
        return ldapUrl;
    }

    /**
     * @param ldapUrl
     *            the ldapUrl to set
     */
    public void setLdapUrl(String ldapUrl)
    {
        // Null and "" are stored unchanged, and any other value is trimmed.
        this.ldapUrl = safeTrimString(ldapUrl);
        this.isSecure = ((ldapUrl != null) && ldapUrl.toLowerCase(Locale.getDefault())
                .startsWith("ldaps://"));
    }

    public String getBaseCtxDN()
    {
        return baseCtxDN;
    }

    public void setBaseCtxDN(String baseCtxDN)
    {
        this.baseCtxDN = baseCtxDN;
    }

    public String getBindDN()
    {
        return bindDN;
    }

    public void setBindDN(String bindDN)
    {
        this.bindDN = bindDN;
    }

    public String getBindCredential()
    {
        return bindCredential;
    }

    public void setBindCredential(String bindCredential)
    {
        this.bindCredential = bindCredential;
    }

    /**
     * @return Returns the isSecure.
     */
    public boolean isSecure()
    {
        return isSecure;
    }

    /**
     * Sets the secure.
     * 
     * @param isSecure
     *            The isSecure to set.
     */
    public void setSecure(boolean isSecure)
    {
        this.isSecure = isSecure;
    }

    public String getFqdn()
    {
        return fqdn;
    }

    public void setFqdn(String fqdn)
    {
        this.fqdn = fqdn;
    }

    /**
     * @return the serverType
     */
    public String getServerType()
    {
        return serverType;
    }

    /**
     * @param serverType
     *            the serverType to set
     */
    public void setServerType(String serverType)
    {
        this.serverType = serverType;
    }

    /**
     * @return the serverPort
     */
    public String getServerPort()
    {
        return serverPort;
    }

    /**
     * @param serverPort
     *            the serverPort to set
     */
    public void setServerPort(String serverPort)
    {
        this.serverPort = serverPort;
    }

    /**
     * @return the isAuthDirectory
     */
    public boolean isAuthDirectory()
    {
        return isAuthDirectory;
    }

    /**
     * @param isAuthDirectory the isAuthDirectory to set
     */
    public void setAuthDirectory(boolean isAuthDirectory)
    {
        this.isAuthDirectory = isAuthDirectory;
    }

    /**
     * @return the isContactSearchDirectory
     */
    public boolean isContactSearchDirectory()
    {
        return this.isContactSearchDirectory;
    }

    /**
     * @param isContactSearchDirectory
     *            the isContactSearchDirectory to set
     */
    public void setContactSearchDirectory(boolean isContactSearchDirectory)
    {
        this.isContactSearchDirectory = isContactSearchDirectory;
    }

    /**
     * @return the isDNSEnabled
     */
    public boolean isDNSEnabled()
    {
        return this.isDNSEnabled;
    }

    /**
     * @param isDNSEnabled
     *            the isDNSEnabled to set
     */
    public void setDNSEnabled(boolean isDNSEnabled)
    {
        this.isDNSEnabled = isDNSEnabled;
    }

    public int getProvenance()
    {
        return provenance;
    }

    /**
     * Set the method provenance for the directory source configuration
     * 
     * @param provenance
     */
    public void setProvenance(int provenance)
    {
        this.provenance = provenance;
    }

    /**
     * Generate a new DirectoryConfig using the properties which make a server
     * configuration
     * 
     * @return {@link DirectoryConfig}
     * @see DirectoryConfig
     */
    public DirectoryConfig getDirectoryConfig()
    {
        DirectoryConfig config = new DirectorySimpleConfig();
        // A new DirectoryConfig is built on every call, so later changes to this object do not
        // reach configs that were already returned.
        config.setDirectoryId(serverId);

        config.setUrl(getLdapUrl());
        config.setBindDN(getBindDN());
        config.setBindCredential(getBindCredential());
        config.setBaseCtxDN(getBaseCtxDN());

        config.setLdapType(getServerType());
        config.setUidAttributeID(getUidAttrID());

        // The raw active-users filter and the additional filter are passed separately, unmerged,
        // so the DirectoryConfig receives each one once.
        config.setActiveUsersFilter(getOnlyActiveUsersFilter());
        config.setLastUpdatedTimeAttr(getLastUpdatedTimeAttr());

        config.setAdditionalFilter(getAdditionalFilter());
        config.setLdapAddress(getFqdn());
        config.setLdapPort(getServerPort());
        // iwaSupport, additionalAuthParams, isSecure, domain and the certificate fields are not
        // carried into the DirectoryConfig.
        config.setDNSEnabled(isDNSEnabled());

        return config;
    }

    //
    // Helper Methods
    //

    private String safeTrimString(String value)
    {
        // Null and empty values are returned as they are, which avoids calling trim on null. A
        // whitespace-only value trims to "".
        return CommonUtils.isStringNullOrEmpty(value) ? value : value.trim();
    }

    @Override
    public String toString()
    {
        // The credential appears as "*****" when set and as empty otherwise, so this string can be
        // logged without exposing the password.
        return "ServerConfigParams [ldapUrl=" + ldapUrl + ", baseCtxDN=" + baseCtxDN + ", bindDN=" + bindDN + ", bindCredential=" + (CommonUtils.isStringNullOrEmpty(bindCredential) ? "" : "*****") + ", isSecure=" + isSecure + ", fqdn=" + fqdn + ", serverType=" + serverType + ", serverPort=" + serverPort + ", isAuthDirectory=" + isAuthDirectory + 
                ", isContactSearchDirectory=" + this.isContactSearchDirectory + ", provenance=" + provenance + ", uidAttrID=" + uidAttrID + ", serverId=" + serverId + ", additionalAuthParams=" + additionalAuthParams + ", activeUsersFilter=" + activeUsersFilter + ", additionalFilter=" + additionalFilter + ", lastUpdatedTimeAttr=" + lastUpdatedTimeAttr + ", iwaSupport=" + iwaSupport + ", parentServerId=" + parentServerId + ", isDNSEnabled" + this.isDNSEnabled + "]";
    }

    @Override
    public int compareTo(ServerConfigParams compareConfigParams)
    {
        // Configurations are ordered by provenance ascending, for example 1 before 3. No other
        // field is compared, so two configs with equal provenance compare as 0. A sorted set would
        // keep only one of them, even though equals is not overridden.
        int compareProvenance = compareConfigParams.getProvenance();
        return provenance - compareProvenance;
    }

    public String getUidAttrID()
    {
        return uidAttrID;
    }

    /**
     * Set the User ID attribute
     * 
     * @param uidAttrID
     *            The ldap attribute used as the unique user id
     */
    public void setUidAttrID(String uidAttrID)
    {
        this.uidAttrID = uidAttrID;
    }

    /**
     * Obtain the server id of this configuration.
     * 
     * @return The server id
     */
    public String getServerId()
    {
        return serverId;
    }

    /**
     * Obtain any additional auth parameters for the server configuration the
     * additional auth params can be <code>null</code>
     * 
     * @return The additional auth parameters
     */
    public AdditionalAuthParams getAdditionalAuthParams()
    {
        return additionalAuthParams;
    }

    public void setAdditionalAuthParams(AdditionalAuthParams additionalAuthParams)
    {
        this.additionalAuthParams = additionalAuthParams;
    }

    /**
     * @return Returns the active users filter, combined with the additional
     *         filter when both are set.
     */
    public String getActiveUsersFilter()
    {
        // The filters are combined only when both are non-empty. If only additionalFilter is set,
        // the empty activeUsersFilter is returned and the additional filter is not applied.
        if (!CommonUtils.isStringNullOrEmpty(activeUsersFilter) && !CommonUtils.isStringNullOrEmpty(getAdditionalFilter()))
        {
            // Passing true to buildAndOrFilter sets how the two filters are joined. The stored
            // activeUsersFilter field itself is never modified.
            return DirectoryUtils.buildAndOrFilter(true,
                activeUsersFilter,
                getAdditionalFilter());
        }

        return activeUsersFilter;
    }

    /**
     * Sets the active users filter.
     * 
     * @param activeUsersFilter
     *            The ldap filter used to match only active users
     */
    public void setActiveUsersFilter(String activeUsersFilter)
    {
        this.activeUsersFilter = activeUsersFilter;
    }

    public String getLastUpdatedTimeAttr()
    {
        return lastUpdatedTimeAttr;
    }

    public void setLastUpdatedTimeAttr(String lastUpdatedTimeAttr)
    {
        this.lastUpdatedTimeAttr = lastUpdatedTimeAttr;
    }

    public boolean isIWASupport()
    {
        return this.iwaSupport;
    }

    /**
     * @param iwaSupport
     *            The iwaSupport to set.
     */
    public void setIWASupport(boolean iwaSupport)
    {
        this.iwaSupport = iwaSupport;
    }

    /**
     * Obtain the certificate as a string
     * 
     * @return The current ldapCertificate
     */
    public String getLdapCertificate()
    {
        return ldapCertificate;
    }

    /**
     * Set the current certificate as a string of characters
     * 
     * @param ldapCertificate
     *            The ldapCertificate to set.
     */
    public void setLdapCertificate(String ldapCertificate)
    {
        this.ldapCertificate = ldapCertificate;
    }

    /**
     * Determine if the certificate(body) has been updated
     * 
     * @return The certUpdated flag
     */
    public boolean isCertUpdated()
    {
        return certUpdated;
    }

    /**
     * Indicate that the certificate body has been updated
     * 
     * @param certUpdated
     *            The certUpdated to set.
     */
    public void setCertUpdated(boolean certUpdated)
    {
        this.certUpdated = certUpdated;
    }

    public void setParentServerId(String parentServerId)
    {
        this.parentServerId = parentServerId;
    }

    public String getParentServerId()
    {
        return this.parentServerId;
    }

    /**
     * Use {@link ServerConfigParams#getActiveUsersFilter()} for the filter
     * combined with the additional filter.
     * 
     * @return The activeUsersFilter without the additional filter applied.
     */
    public String getOnlyActiveUsersFilter()
    {
        // The stored value comes back as is. Copying and getDirectoryConfig use this getter so the
        // additional filter is not merged in twice.
        return activeUsersFilter;
    }

    public String getAdditionalFilter()
    {
        return additionalFilter;
    }

    public void setAdditionalFilter(String additionalFilter)
    {
        this.additionalFilter = additionalFilter;
    }
}
