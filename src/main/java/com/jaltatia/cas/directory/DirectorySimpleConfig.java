/*
 * Holds the settings for connecting to and searching an LDAP directory: server location, bind
 * identity, user and role search parameters, role name strings and search filters. Values arrive
 * either through the setters or through a copy constructor that reads another DirectoryConfig
 * getter by getter. Several setters trim their input, and setUrl also derives the secure flag.
 * getActiveUsersFilter builds its result on each call from two stored filters. equals and hashCode
 * cover the same set of fields, so configs that compare equal also hash alike. Instances are
 * mutable beans with no synchronization of their own.
 */
package com.jaltatia.cas.directory;

import com.jaltatia.cas.common.CommonUtils;

import java.util.Locale;

import javax.naming.directory.SearchControls;

/**
 * The simple class containing all the information necessary for LDAP directory
 * Integration.
 * 
 */
public class DirectorySimpleConfig implements DirectoryConfig {

    /** Constant used in hashcode calculation. */
    private static final int FALSE_PRIME = 1237;
    /** Constant used in hashcode calculation. */
    private static final int TRUE_PRIME = 1231;

    /** Default language code. */
    static final String DEF_LANG_CODE = System.getProperty("com.jaltatia.cas.ldap.defaults.language", "en");

    /** Default surname attribute. */
    static final String DEF_SN_ATTR = System.getProperty("com.jaltatia.cas.ldap.defaults.surname-attr", "sn");

    /** Default givenName attribute. */
    static final String DEF_GIVEN_NAME_ATTR = System.getProperty("com.jaltatia.cas.ldap.defaults.givenname-attr",
            "givenName");

    /** LDAP Server URL. */
    private String ldapUrl = null;

    /** Base Context - The starting point for User search. */
    private String baseCtxDN = null;

    /** UserId attribute in the LDAP. */
    private String uidAttributeID = "";

    /** Search scope during User search. */
    private int searchScope = SearchControls.SUBTREE_SCOPE; // 2

    /** The Bind/Authentication User Name. */
    private String bindDN = "";

    /** The Bind/Authentication User Password. */
    private String bindCredential = "";

    /** If the LDAP connection is secure (ldaps). */
    private boolean isSecure = false;

    /** The Role Filter for role search in case of tree/role based searches. */
    private String roleFilter = "";

    /** The RoleContext - The starting point for Role search. */
    private String rolesCtxDN = "";

    /** UserDN/RoleName attribute in Role names. */
    private String roleAttributeID = "";

    /** Whether the roleAttributeID has userDN. */
    private boolean roleAttributeIsDN = false;

    /**
     * roleNameAttribute is different from RoleAttribute. This is an optional
     * parameter, which will be specified incase the role entries are multi
     * valued. roleAttributeID will hold the attribute name and the
     * roleNameAttribute will hold another attribute name in the role entry,
     * which is the name of the role.
     */
    private String roleNameAttributeID = "";

    /** Whether we need role recursion or not. */
    private boolean roleRecursion = false;

    /** Whether we need to allow empty passwords in LDAP. */
    private boolean allowEmptyPasswords = false;

    /** Admin role string. */
    private String adminRoleString = "";

    /** Users role string. */
    private String usersRoleString = "";

    /** Auditor role string. */
    private String auditorRoleString = "";

    /** Language code. */
    private String languageCode = DEF_LANG_CODE;

    /**
     * Identifier printed first by toString. It takes no part in equals or hashCode, so two configs
     * that differ only here still compare equal.
     */
    private String directoryId = "";

    /**
     * Raw filter exactly as set. getOnlyActiveUsersFilter returns it unchanged, while
     * getActiveUsersFilter may merge it with additionalFilter. equals and hashCode use this raw
     * value, never the merged one.
     */
    private String activeUsersFilter = "";

    /**
     * Stored exactly as given, without trimming, and compared among the user search parameters.
     */
    private String lastUpdatedTimeAttr = "";

    /**
     * Stored and returned as given. It is not compared, hashed or printed by toString.
     */
    private String ldapType = "";

    /**
     * Read and written through getDirectoryProvenance and setDirectoryProvenance, defaulting to 0.
     * Like ldapType, it is left out of equals, hashCode and toString.
     */
    private int provenance = 0;

    /**
     * This role string and the two below are stored untrimmed, unlike adminRoleString and
     * usersRoleString. They are compared and hashed together with the other role strings.
     */
    private String serviceAdminRoleString = "";

    private String serviceMaintenanceRoleString = "";

    private String securityAdminRoleString = "";

    /**
     * Additional filter to be applied during directory search.
     */
    private String additionalFilter = "";
    
    /**
     * LDAP server Address. 
     */
    private String ldapAddress = "";

    /**
     * LDAP server Port.
     */
    private String ldapPort = "";

    /**
     * boolean flag used to identify DNS entries
     */
    private boolean isDNSEnabled = false;

    /**
     * Instantiates a new simple directory config.
     */
    public DirectorySimpleConfig() {
        // Every field keeps its declared default: ldapUrl and baseCtxDN are null, most other
        // strings are empty, the scope is subtree, the flags are false, provenance is 0 and the
        // language is DEF_LANG_CODE.
        super();
    }

    /**
     * Instantiates a new simple directory config from a DirectoryConfig object.
     * 
     * @param configToCopy
     *            DirectoryConfig object to copy from
     */
    public DirectorySimpleConfig(final DirectoryConfig configToCopy) {
        // Assigns each field directly from the source's getters, so no setter logic runs here.
        // Nothing is trimmed, isSecure is taken as reported rather than derived from the URL, and
        // the scope is not range-checked. A field added to DirectoryConfig must also be copied
        // here.
        super();

        this.ldapUrl = configToCopy.getUrl();
        this.baseCtxDN = configToCopy.getBaseCtxDN();
        this.uidAttributeID = configToCopy.getUidAttributeID();
        this.searchScope = configToCopy.getSearchScope();
        this.bindDN = configToCopy.getBindDN();
        this.bindCredential = configToCopy.getBindCredential();
        this.isSecure = configToCopy.isSecure();
        this.roleFilter = configToCopy.getRoleFilter();
        this.rolesCtxDN = configToCopy.getRolesCtxDN();
        this.roleAttributeID = configToCopy.getRoleAttributeID();
        this.roleAttributeIsDN = configToCopy.isRoleAttributeDN();
        this.roleNameAttributeID = configToCopy.getRoleNameAttributeID();
        this.roleRecursion = configToCopy.isRoleRecursion();
        this.allowEmptyPasswords = configToCopy.isAllowEmptyPasswords();
        this.adminRoleString = configToCopy.getAdminRoleString();
        this.usersRoleString = configToCopy.getUsersRoleString();
        this.auditorRoleString = configToCopy.getAuditorRoleString();
        this.languageCode = configToCopy.getLanguageCode();
        this.directoryId = configToCopy.getDirectoryId();
        this.activeUsersFilter = configToCopy.getActiveUsersFilter();
        // additionalFilter is copied as its own value, next to the value that getActiveUsersFilter
        // returned just above.
        this.additionalFilter = configToCopy.getAdditionalFilter();
        this.lastUpdatedTimeAttr = configToCopy.getLastUpdatedTimeAttr();
        this.ldapType = configToCopy.getLdapType();
        this.serviceAdminRoleString = configToCopy.getServiceAdminRoleString();
        this.serviceMaintenanceRoleString = configToCopy.getServiceMaintenanceRoleString();
        this.securityAdminRoleString = configToCopy.getSecurityAdminRoleString();
        this.ldapAddress = configToCopy.getLdapAddress();
        this.ldapPort = configToCopy.getLdapPort();
        this.isDNSEnabled = configToCopy.isDNSEnabled();
        // Provenance is read through the getDirectoryProvenance name rather than a plain getter
        // for the field.
        this.provenance = configToCopy.getDirectoryProvenance();
    }

    @Override
    public void setUrl(final String url) {
        // The URL is trimmed before the scheme check below, so surrounding spaces cannot hide an
        // ldaps prefix.
        this.ldapUrl = safeTrimString(url);

        this.isSecure = this.ldapUrl != null && this.ldapUrl.toLowerCase(Locale.getDefault()).startsWith("ldaps://");
    }

    @Override
    public String getUrl() {
        return this.ldapUrl;
    }

    @Override
    public void setBaseCtxDN(final String base) {
        this.baseCtxDN = safeTrimString(base);
    }

    @Override
    public String getBaseCtxDN() {
        return this.baseCtxDN;
    }

    @Override
    public void setUidAttributeID(final String uidAttributeID) {
        this.uidAttributeID = safeTrimString(uidAttributeID);
    }

    @Override
    public String getUidAttributeID() {
        return this.uidAttributeID;
    }

    @Override
    public void setSearchScope(final int searchScope) {
        // Accepts only the three SearchControls scopes, 0 to 2. Anything else, such as -1 or 5,
        // falls back to one-level scope (1), not to the subtree default (2) that the field starts
        // with.
        if (searchScope < SearchControls.OBJECT_SCOPE || searchScope > SearchControls.SUBTREE_SCOPE) {
            // 0 = Scope of object
            // 1 = Scope of one level
            // 2 = Scope of subtree
            // Default to 1
            this.searchScope = SearchControls.ONELEVEL_SCOPE;
        } else {
            // In-range values are kept as passed, so 0 stays object scope.
            this.searchScope = searchScope;
        }
    }

    @Override
    public int getSearchScope() {
        return this.searchScope;
    }

    @Override
    public void setBindDN(final String bindDN) {
        this.bindDN = safeTrimString(bindDN);
    }

    @Override
    public String getBindDN() {
        return this.bindDN;
    }

    @Override
    public void setBindCredential(final String bindCredential) {
        // Stored exactly as given, so leading and trailing spaces stay part of the credential.
        // toString prints a mask in its place.
        this.bindCredential = bindCredential;
    }

    @Override
    public String getBindCredential() {
        return this.bindCredential;
    }

    @Override
    public boolean isSecure() {
        return this.isSecure;
    }

    @Override
    public void setSecure(final boolean isSecure) {
        this.isSecure = isSecure;
    }

    @Override
    public String getRoleFilter() {
        return this.roleFilter;
    }

    @Override
    public void setRoleFilter(final String roleFilter) {
        // Kept untrimmed, since a filter expression is used as written.
        this.roleFilter = roleFilter;
    }

    @Override
    public String getRolesCtxDN() {
        return this.rolesCtxDN;
    }

    @Override
    public void setRolesCtxDN(final String rolesCtxDN) {
        this.rolesCtxDN = safeTrimString(rolesCtxDN);
    }

    @Override
    public String getRoleAttributeID() {
        return this.roleAttributeID;
    }

    @Override
    public void setRoleAttributeID(final String roleAttributeID) {
        this.roleAttributeID = safeTrimString(roleAttributeID);
    }

    @Override
    public boolean isRoleAttributeDN() {
        return this.roleAttributeIsDN;
    }

    @Override
    public void setRoleAttributeIsDN(final boolean roleAttributeIsDN) {
        this.roleAttributeIsDN = roleAttributeIsDN;
    }

    @Override
    public String getRoleNameAttributeID() {
        return this.roleNameAttributeID;
    }

    @Override
    public void setRoleNameAttributeID(final String roleNameAttributeID) {
        this.roleNameAttributeID = safeTrimString(roleNameAttributeID);
    }

    @Override
    public boolean isRoleRecursion() {
        return this.roleRecursion;
    }

    @Override
    public void setRoleRecursion(final boolean needRoleRecursion) {
        this.roleRecursion = needRoleRecursion;
    }

    @Override
    public boolean isAllowEmptyPasswords() {
        return this.allowEmptyPasswords;
    }

    @Override
    public void setAllowEmptyPasswords(final boolean allowEmptyPasswords) {
        this.allowEmptyPasswords = allowEmptyPasswords;
    }

    @Override
    public String getAdminRoleString() {
        return this.adminRoleString;
    }

    @Override
    public void setAdminRoleString(final String roleString) {
        this.adminRoleString = safeTrimString(roleString);
    }

    @Override
    public String getUsersRoleString() {
        return this.usersRoleString;
    }

    @Override
    public void setUsersRoleString(final String roleString) {
        this.usersRoleString = safeTrimString(roleString);
    }

    @Override
    public String getAuditorRoleString() {
        return this.auditorRoleString;
    }

    @Override
    public void setAuditorRoleString(final String roleString) {
        this.auditorRoleString = roleString;
    }

    @Override
    public String getLanguageCode() {
        return this.languageCode;
    }

    @Override
    public void setLanguageCode(final String language) {
        this.languageCode = language;
    }

    @Override
    public String getDirectoryId() {
        return this.directoryId;
    }

    @Override
    public void setDirectoryId(final String dirId) {
        this.directoryId = dirId;
    }

    @Override
    public String getActiveUsersFilter() {
        String activeUsersFilterWithAdditionalFilter;

        // Merging happens only when both filters are non-empty by CommonUtils.isStringNullOrEmpty.
        // The additional filter is read through its getter.
        if (!CommonUtils.isStringNullOrEmpty(this.activeUsersFilter)
                && !CommonUtils.isStringNullOrEmpty(this.getAdditionalFilter())) {
            /*
             * Build the filter to use for user search. If activeUsersFilter and
             * additionalFilter are both set, they are combined into one filter.
             */
            activeUsersFilterWithAdditionalFilter = DirectoryUtils.buildAndOrFilter(true, this.activeUsersFilter, this
                    .getAdditionalFilter());
        } else {
            // With either part empty, only the raw active-users filter is returned, even if it is
            // the empty one. An additionalFilter set on its own is therefore not returned here.
            activeUsersFilterWithAdditionalFilter = this.activeUsersFilter;
        }

        return activeUsersFilterWithAdditionalFilter;
    }

    @Override
    public void setActiveUsersFilter(final String filterString) {
        this.activeUsersFilter = filterString;
    }

    @Override
    public String getLastUpdatedTimeAttr() {
        return this.lastUpdatedTimeAttr;
    }

    @Override
    public void setLastUpdatedTimeAttr(final String attrName) {
        this.lastUpdatedTimeAttr = attrName;
    }

    @Override
    public String toString() {
        // Each %s, %d or %b specifier is matched by position with the argument list below, so a
        // new field needs both in the same place. The credential is written as a literal mask and
        // never passed as an argument. activeUsersFilter is printed through its getter, so the
        // output shows the merged filter.
        return String
                .format(
                        "directoryId=[%s], ldapUrl=[%s], baseCtxDn=[%s], uidAttributeID=[%s],"
                                + " searchScope=[%d], bindDN=[%s], bindCredential=[*****],"
                                + " isSecure=[%b], roleFilter=[%s], rolesCtxDN=[%s],"
                                + " roleAttributeID=[%s], roleAttributeIsDN=[%b],"
                                + " roleNameAttributeID=[%s], roleRecursion=[%b],"
                                + " allowEmptyPasswords=[%b], adminRoleString=[%s],"
                                + " usersRoleString=[%s], auditorRoleString=[%s],"
                                + " language=[%s], activeUsersFilter=[%s],"
                                + " additionalFilter=[%s], lastUpdatedTimeAttr=[%s],"
                                + " serviceAdminRoleString=[%s], serviceMaintenanceRoleString=[%s],"
                                + " securityAdminRoleString=[%s], ldapAddress=[%s],"
                                + " ldapPort=[%s],"
                                + " isDNSEnabled=[%s]",
                        getDirectoryId(), getUrl(), getBaseCtxDN(), getUidAttributeID(), getSearchScope(),
                        getBindDN(), isSecure(), getRoleFilter(), getRolesCtxDN(), getRoleAttributeID(),
                        isRoleAttributeDN(), getRoleNameAttributeID(), isRoleRecursion(), isAllowEmptyPasswords(),
                        getAdminRoleString(), getUsersRoleString(), getAuditorRoleString(), getLanguageCode(),
                        getActiveUsersFilter(), getAdditionalFilter(), getLastUpdatedTimeAttr(),
                        getServiceAdminRoleString(), getServiceMaintenanceRoleString(), 
                        getSecurityAdminRoleString(),
                        getLdapAddress(), getLdapPort(), isDNSEnabled());
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 accumulation over exactly the 27 fields that the compare
        // helpers check. int overflow wraps silently, which is harmless for a hash. A field added
        // to equals must also be added here to keep equal objects hashing alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + safeGetHashCode(this.adminRoleString);
        // The boolean is boxed, and Boolean.hashCode gives 1231 or 1237. That is the same value
        // the explicit TRUE_PRIME or FALSE_PRIME lines add for the other flags.
        result = prime * result + safeGetHashCode(this.allowEmptyPasswords);
        result = prime * result + safeGetHashCode(this.auditorRoleString);
        result = prime * result + safeGetHashCode(this.serviceAdminRoleString);
        result = prime * result + safeGetHashCode(this.serviceMaintenanceRoleString);
        result = prime * result + safeGetHashCode(this.securityAdminRoleString);
        result = prime * result + safeGetHashCode(this.baseCtxDN);
        result = prime * result + safeGetHashCode(this.bindCredential);
        result = prime * result + safeGetHashCode(this.bindDN);
        result = prime * result + (this.isSecure ? TRUE_PRIME : FALSE_PRIME);
        result = prime * result + safeGetHashCode(this.languageCode);
        result = prime * result + safeGetHashCode(this.ldapUrl);
        result = prime * result + safeGetHashCode(this.roleAttributeID);
        result = prime * result + (this.roleAttributeIsDN ? TRUE_PRIME : FALSE_PRIME);
        result = prime * result + safeGetHashCode(this.roleFilter);
        result = prime * result + safeGetHashCode(this.roleNameAttributeID);
        result = prime * result + (this.roleRecursion ? TRUE_PRIME : FALSE_PRIME);
        result = prime * result + safeGetHashCode(this.rolesCtxDN);
        // The scope int is added directly as its own hash, for example 2 for subtree.
        result = prime * result + this.searchScope;
        result = prime * result + safeGetHashCode(this.uidAttributeID);
        result = prime * result + safeGetHashCode(this.usersRoleString);
        result = prime * result + safeGetHashCode(this.activeUsersFilter);
        result = prime * result + safeGetHashCode(this.additionalFilter);
        result = prime * result + safeGetHashCode(this.lastUpdatedTimeAttr);
        result = prime * result + safeGetHashCode(this.ldapAddress);
        result = prime * result + safeGetHashCode(this.ldapPort);
        result = prime * result + (this.isDNSEnabled ? TRUE_PRIME : FALSE_PRIME);
        return result;
    }

    /**
     * Safely return the hashcode of an object.
     * 
     * @param obj
     *            The object to get the hash code from. Can be <code>null</code>
     * @return the hash code
     */
    private int safeGetHashCode(final Object obj) {
        // Null fields contribute 0, so configs with null ldapUrl and baseCtxDN still hash without
        // failing.
        return obj == null ? 0 : obj.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires the exact same runtime class, so a subclass instance is never equal to a
        // DirectorySimpleConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DirectorySimpleConfig other = (DirectorySimpleConfig) obj;

        // The helpers run in order and stop at the first group that differs. Together they cover
        // the same fields as hashCode, and leave out directoryId, ldapType and provenance.
        if (!compareBasicLdapParams(other)) {
            return false;
        }

        if (!compareLanguageParams(other)) {
            return false;
        }

        if (!compareRoleSearchParams(other)) {
            return false;
        }

        if (!compareRoleStringsParams(other)) {
            return false;
        }

        if (!compareUserSearchParams(other)) {
            return false;
        }

        return true;
    }

    /**
     * Compares basic LDAP connection parameters.
     * 
     * @param other
     *            the other config to compare
     * @return true, if successful
     */
    private boolean compareBasicLdapParams(final DirectorySimpleConfig other) {
        // Fields are compared through CommonUtils.equalsOrBothNull, so null in both configs counts
        // as a match for string fields.
        if (!CommonUtils.equalsOrBothNull(this.ldapUrl, other.ldapUrl)) {
            return false;
        }

        // Primitive booleans and ints are boxed to call the shared helper.
        if (!CommonUtils.equalsOrBothNull(this.isSecure, other.isSecure)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.bindDN, other.bindDN)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.bindCredential, other.bindCredential)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.uidAttributeID, other.uidAttributeID)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.baseCtxDN, other.baseCtxDN)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.allowEmptyPasswords, other.allowEmptyPasswords)) {
            return false;
        }
        if (!CommonUtils.equalsOrBothNull(this.ldapAddress, other.ldapAddress)) {
            return false;
        }
        if (!CommonUtils.equalsOrBothNull(this.ldapPort, other.ldapPort)) {
            return false;
        }
        if (!CommonUtils.equalsOrBothNull(this.isDNSEnabled, other.isDNSEnabled)) {
            return false;
        }
        return true;
    }

    /**
     * Compares language parameters.
     * 
     * @param other
     *            the other config to compare
     * @return true, if successful
     */
    private boolean compareLanguageParams(final DirectorySimpleConfig other) {
        if (!CommonUtils.equalsOrBothNull(this.languageCode, other.languageCode)) {
            return false;
        }

        return true;
    }

    /**
     * Compares role search properties from Role search section of the LDAP
     * configuration page.
     * 
     * @param other
     *            the other config to compare
     * @return true, if successful
     */
    private boolean compareRoleSearchParams(final DirectorySimpleConfig other) {
        if (!CommonUtils.equalsOrBothNull(this.roleFilter, other.roleFilter)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.roleAttributeID, other.roleAttributeID)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.rolesCtxDN, other.rolesCtxDN)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.roleNameAttributeID, other.roleNameAttributeID)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.roleAttributeIsDN, other.roleAttributeIsDN)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.roleRecursion, other.roleRecursion)) {
            return false;
        }

        // The search scope is checked in this group even though it controls the user search.
        if (!CommonUtils.equalsOrBothNull(this.searchScope, other.searchScope)) {
            return false;
        }

        return true;
    }

    /**
     * Compares role strings from Role String section of the LDAP configuration
     * page.
     * 
     * @param other
     *            the other config to compare
     * @return true, if successful
     */
    private boolean compareRoleStringsParams(final DirectorySimpleConfig other) {
        if (!CommonUtils.equalsOrBothNull(this.adminRoleString, other.adminRoleString)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.auditorRoleString, other.auditorRoleString)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.usersRoleString, other.usersRoleString)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.serviceAdminRoleString, other.serviceAdminRoleString)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.serviceMaintenanceRoleString, other.serviceMaintenanceRoleString)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.securityAdminRoleString, other.securityAdminRoleString)) {
            return false;
        }

        return true;
    }

    /**
     * Compares user search parameters.
     * 
     * @param other
     *            the other config to compare.
     * @return true, if successful
     */
    private boolean compareUserSearchParams(final DirectorySimpleConfig other) {
        // Compares the raw stored filter and not the merged result of getActiveUsersFilter.
        if (!CommonUtils.equalsOrBothNull(this.activeUsersFilter, other.activeUsersFilter)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.lastUpdatedTimeAttr, other.lastUpdatedTimeAttr)) {
            return false;
        }

        if (!CommonUtils.equalsOrBothNull(this.additionalFilter, other.additionalFilter)) {
            return false;
        }

        return true;
    }

    /**
     * Modifies a string value by calling trim() if it is not null or empty; if
     * it is null or empty returns an unchanged value.
     * 
     * @param value
     *            A string to process.
     * @return Given string trimmed if it is not null or empty, the value
     *         unchanged otherwise.
     */
    private String safeTrimString(final String value) {
        // Input that CommonUtils.isStringNullOrEmpty accepts is returned as given, skipping the
        // trim call.
        if (CommonUtils.isStringNullOrEmpty(value)) {
            return value;
        }

        // String.trim strips leading and trailing characters up to U+0020, so "  uid  " becomes
        // "uid", while inner spaces stay.
        return value.trim();
    }

    @Override
    public String getLdapType() {
        return this.ldapType;
    }

    @Override
    public void setLdapType(final String ldapType) {
        // Stored as given, without trimming or validation.
        this.ldapType = ldapType;
    }

    @Override
    public void setDirectoryProvenance(final int provenance) {
        // Any int is accepted, with no range check.
        this.provenance = provenance;
    }

    @Override
    public int getDirectoryProvenance() {
        return this.provenance;
    }

    @Override
    public void setServiceAdminRoleString(final String serviceAdminRole) {
        // Stored untrimmed, unlike the admin role string set through setAdminRoleString.
        this.serviceAdminRoleString = serviceAdminRole;
    }

    @Override
    public String getServiceAdminRoleString() {
        return this.serviceAdminRoleString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServiceMaintenanceRoleString(final String serviceMaintenanceRole) {
        this.serviceMaintenanceRoleString = serviceMaintenanceRole;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceMaintenanceRoleString() {
        return this.serviceMaintenanceRoleString;
    }

    @Override
    public void setSecurityAdminRoleString(final String securityAdminRole) {
        this.securityAdminRoleString = securityAdminRole;
    }

    @Override
    public String getSecurityAdminRoleString() {
        return this.securityAdminRoleString;
    }

    @Override
    public void setAdditionalFilter(final String filterString) {
        // Not trimmed. getActiveUsersFilter reads it back to build the merged filter.
        this.additionalFilter = filterString;
    }

    @Override
    public String getAdditionalFilter() {
        return this.additionalFilter;
    }

    @Override
    public String getOnlyActiveUsersFilter() {
        // Returns the raw active-users filter, without the merge that getActiveUsersFilter
        // performs.
        return this.activeUsersFilter;
    }
    
    @Override
    public void setLdapAddress(final String ldapAddress) {
        // Address and port are stored untrimmed as strings, so the port is never parsed or
        // range-checked here.
        this.ldapAddress = ldapAddress;
    }

    @Override
    public String getLdapAddress() {
        return this.ldapAddress;
    }
    
    @Override
    public void setLdapPort(final String ldapPort) {
        this.ldapPort = ldapPort;
    }

    @Override
    public String getLdapPort() {
        return this.ldapPort;
    }

    @Override
    public void setDNSEnabled(final boolean isDNSEnabled) {
        // Plain flag with no link to the URL or address. It is printed, compared and hashed like
        // isSecure.
        this.isDNSEnabled = isDNSEnabled;
    }

    @Override
    public boolean isDNSEnabled() {
        return this.isDNSEnabled;
    }
}
