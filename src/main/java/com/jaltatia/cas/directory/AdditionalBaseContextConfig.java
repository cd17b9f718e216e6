/*
 * Serializable holder of one additional base context for a directory. It carries a parent
 * directory id, a provenance number, base context DNs, an auth flag, a domain and a contact-search
 * flag. Only the server id is fixed at construction, either supplied by the caller or drawn at
 * random; every other field is set afterwards through its setter.
 */
package com.jaltatia.cas.directory;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * This class defines the Additional Base Context configuration for a Directory
 */
public class AdditionalBaseContextConfig implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * One SecureRandom shared by all instances supplies the default server ids.
   */
  private static final  SecureRandom random = new SecureRandom();

  private String parentDirId;
  private int provenance;

  private String baseContextDns;
  
  /**
   * Final with no setter, so the id chosen in a constructor cannot change afterwards.
   */
  private final String serverIdForAdditionalDn;
  
  private boolean isAuth;
  private String domain;
  private boolean isContactSearch;//used for to enable/ disable search on particular directories
  
 

  public AdditionalBaseContextConfig() {
    // The default id is a random int from 0 to Integer.MAX_VALUE - 1 written in lowercase hex, so
    // 255 gives "ff"; nothing checks that ids are unique.
    this(Integer.toHexString(random.nextInt(Integer.MAX_VALUE)));
  }
 
  public AdditionalBaseContextConfig(String serverId) {  
    this.serverIdForAdditionalDn = serverId;
  }

  public String getParentDirId() {
    return parentDirId;
  }

  public void setParentDirId(String parentDirId) {
    this.parentDirId = parentDirId;
  }

  public int getProvenance() {
    return provenance;
  }

  public void setProvenance(int provenance) {
    this.provenance = provenance;
  }

  public String getBaseContextDns() {
    return baseContextDns;
  }

  public void setBaseContextDns(String baseContextDns) {
    this.baseContextDns = baseContextDns;
  }

  public String getServerIdForAdditionalDn() {
    return serverIdForAdditionalDn;
  }

  public boolean isContactSearch() {
    return isContactSearch;
  }

  public void setContactSearch(boolean isContactSearch) {
    this.isContactSearch = isContactSearch;
  }

  @Override
  public String toString() {
    return "AdditionalBaseContextConfig [parentDirId=" + this.parentDirId + 
           ", provenance=" + this.provenance + 
           ", baseContextDns=" + this.baseContextDns + 
           ", serverIdForAdditionalDn=" + this.serverIdForAdditionalDn +
           ", isAuth=" + this.isAuth + 
           ", domain=" + this.domain +
           "isContactSearch=" + this.isContactSearch + 
           "]";
  }

  public boolean isAuth() {
    return isAuth;
  }

  public void setAuth(boolean isAuth) {
    this.isAuth = isAuth;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

}
