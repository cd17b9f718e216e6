/*
 * Immutable bundle of role lookup and authorization settings for a directory: the role filter and
 * context DN, role attribute names and flags, the names of the admin, user, auditor, service and
 * security roles, a language code and a search scope. Instances come from Jackson through the
 * annotated constructor, from the no-argument constructor with empty defaults, or as a copy of
 * another instance. All three paths end in the same main constructor. Getters expose each field
 * and toString lists them all.
 */
package com.jaltatia.cas.directory;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.naming.directory.SearchControls;

public class DirectoryAuthorizationMiscParams {

  private final String roleFilter;
  private final String rolesCtxDN;
  private final String roleAttributeID;
  /**
   * The three boolean settings are stored as primitives; the main constructor turns a null
   * argument into false.
   */
  private final boolean roleAttributeIsDN;
  private final String roleNameAttributeID;
  private final boolean roleRecursion;
  private final boolean allowEmptyPasswords;
  private final String adminRoleString;
  private final String usersRoleString;
  private final String auditorRoleString;
  private final String languageCode;
  private final String serviceAdminRoleString;
  private final String serviceMaintenanceRoleString;
  private final String securityAdminRoleString;
  /**
   * Holds a SearchControls scope constant such as SUBTREE_SCOPE (2); the constructor does not
   * check it against the allowed constants.
   */
  private final int searchScope;
  
  public DirectoryAuthorizationMiscParams()
  {
    // Defaults: every string null, all three flags false, and SUBTREE_SCOPE, so a search covers
    // the whole subtree below its base.
    this(null, null, null, false, null, false, false, null, null,
        null, null, null, null, null, 
        SearchControls.SUBTREE_SCOPE
        );
  }
  
  /**
   * The flags are taken as Boolean so a JSON document may leave them out or set them to null.
   * searchScope is a primitive int, so with Jackson's default settings an absent property arrives
   * as 0, which is OBJECT_SCOPE and not the SUBTREE_SCOPE chosen by the no-argument constructor.
   */
  public DirectoryAuthorizationMiscParams(@JsonProperty("roleFilter") String roleFilter,
                                          @JsonProperty("rolesCtxDN") String rolesCtxDN,
                                          @JsonProperty("roleAttributeID") String roleAttributeID,
                                          @JsonProperty("roleAttributeIsDN")  Boolean roleAttributeIsDN,
                                          @JsonProperty("roleNameAttributeID") String roleNameAttributeID,
                                          @JsonProperty("roleRecursion") Boolean roleRecursion,
                                          @JsonProperty("allowEmptyPasswords") Boolean allowEmptyPasswords,
                                          @JsonProperty("adminRoleString") String adminRoleString,
                                          @JsonProperty("usersRoleString") String usersRoleString,
                                          @JsonProperty("auditorRoleString") String auditorRoleString,
                                          @JsonProperty("languageCode") String languageCode,
                                          @JsonProperty("serviceAdminRoleString") String serviceAdminRoleString,
                                          @JsonProperty("serviceMaintenanceRoleString") String serviceMaintenanceRoleString,
                                          @JsonProperty("securityAdminRoleString") String securityAdminRoleString,
                                          @JsonProperty("searchScope") int searchScope
                                         
      )
  { 
    this.roleFilter=roleFilter;
    this.rolesCtxDN=rolesCtxDN;
    this.roleAttributeID=roleAttributeID;
    // A null flag maps to false, so an absent "roleAttributeIsDN" property or
    // {"roleAttributeIsDN": null} both leave roleAttributeIsDN false; the same rule holds for
    // roleRecursion and allowEmptyPasswords below.
    this.roleAttributeIsDN=(roleAttributeIsDN == null) ? false : roleAttributeIsDN.booleanValue();
    this.roleNameAttributeID=roleNameAttributeID;
    this.roleRecursion=(roleRecursion == null) ? false : roleRecursion.booleanValue();
    this.allowEmptyPasswords=(allowEmptyPasswords == null) ? false : allowEmptyPasswords.booleanValue();
    this.adminRoleString=adminRoleString;
    this.usersRoleString=usersRoleString;
    this.auditorRoleString=auditorRoleString;
    this.languageCode = languageCode;
    this.serviceAdminRoleString = serviceAdminRoleString;
    this.serviceMaintenanceRoleString = serviceMaintenanceRoleString;
    this.securityAdminRoleString = securityAdminRoleString;
    this.searchScope = searchScope;
  }
  
  public DirectoryAuthorizationMiscParams(DirectoryAuthorizationMiscParams dirAuthMiscConfig) {
    // Delegates to the main constructor. The source's primitive flags autobox to non-null Booleans
    // and so pass through unchanged. The strings are shared, which cannot leak changes because
    // String is immutable. A null source throws NullPointerException.
    this(dirAuthMiscConfig.roleFilter, dirAuthMiscConfig.rolesCtxDN,
         dirAuthMiscConfig.roleAttributeID, dirAuthMiscConfig.roleAttributeIsDN, 
         dirAuthMiscConfig.roleNameAttributeID, dirAuthMiscConfig.roleRecursion,
         dirAuthMiscConfig.allowEmptyPasswords, dirAuthMiscConfig.adminRoleString, 
         dirAuthMiscConfig.usersRoleString, dirAuthMiscConfig.auditorRoleString,
         dirAuthMiscConfig.languageCode, dirAuthMiscConfig.serviceAdminRoleString,
         dirAuthMiscConfig.serviceMaintenanceRoleString, dirAuthMiscConfig.securityAdminRoleString, 
         dirAuthMiscConfig.searchScope);
  }
  
  public String getRoleFilter() {
    return roleFilter;
  }

  public String getRolesCtxDN() {
    return rolesCtxDN;
  }

  public String getRoleAttributeID() {
    return roleAttributeID;
  }

  public boolean isRoleAttributeIsDN() {
    return roleAttributeIsDN;
  }

  public String getRoleNameAttributeID() {
    return roleNameAttributeID;
  }

  public boolean isRoleRecursion() {
    return roleRecursion;
  }

  public boolean isAllowEmptyPasswords() {
    return allowEmptyPasswords;
  }

  public String getAdminRoleString() {
    return adminRoleString;
  }

  public String getUsersRoleString() {
    return usersRoleString;
  }

  public String getAuditorRoleString() {
    return auditorRoleString;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public String getServiceAdminRoleString() {
    return serviceAdminRoleString;
  }

  public String getServiceMaintenanceRoleString() {
    return serviceMaintenanceRoleString;
  }

  public String getSecurityAdminRoleString() {
    return securityAdminRoleString;
  }

  public int getSearchScope() {
    return searchScope;
  }

  @Override
  public String toString() {
    // Every field appears in the output, including the role names and searchScope, so changes to
    // the field set should be mirrored here.
    return "DirectoryAuthorizationMiscParams [roleFilter=" + this.roleFilter +
        ", rolesCtxDN=" + this.rolesCtxDN + ", roleAttributeID=" + this.roleAttributeID
        + ", roleAttributeIsDN=" + this.roleAttributeIsDN + ", roleNameAttributeID=" +this.roleNameAttributeID 
        + ", roleRecursion=" + this.roleRecursion + ", allowEmptyPasswords=" + this.allowEmptyPasswords + 
        ", adminRoleString=" + this.adminRoleString + ", usersRoleString=" + this.usersRoleString
        + ", auditorRoleString=" + this.auditorRoleString + ", languageCode=" + this.languageCode 
        + ", serviceAdminRoleString=" + this.serviceAdminRoleString +  ", serviceMaintenanceRoleString=" + this.serviceMaintenanceRoleString 
        + ", securityAdminRoleString=" + this.securityAdminRoleString +", searchScope=" + this.searchScope + "]";
  }

}
