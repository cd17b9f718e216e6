/*
 * Holds two optional parts of a directory's authentication settings: an IWAConfig and a
 * DirectoryAuthorizationMiscParams. Jackson can build it from the two named JSON properties, or it
 * can be copied from another instance; both fields are final and may be null.
 */
package com.jaltatia.cas.directory;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdditionalAuthParams {
  
  private final IWAConfig iwaConfig;
  private final DirectoryAuthorizationMiscParams dirAuthMiscParams;
  
  public AdditionalAuthParams() {
    // The no-argument constructor leaves both parts null.
    this(null, null);
  }
  
  public AdditionalAuthParams(@JsonProperty("iwaConfig") IWAConfig iwaConfig, @JsonProperty("dirAuthMiscParams") DirectoryAuthorizationMiscParams dirAuthMiscParams) {
    this.iwaConfig = iwaConfig;
    this.dirAuthMiscParams = dirAuthMiscParams;
  }
  
  public AdditionalAuthParams(AdditionalAuthParams additionalAuthParams) {
    // Builds new IWAConfig and DirectoryAuthorizationMiscParams objects from the source's parts
    // through their copy constructors, and keeps null parts null; a null source throws
    // NullPointerException.
    this.iwaConfig = (additionalAuthParams.getIwaConfig() != null) ? new IWAConfig(additionalAuthParams.getIwaConfig()) : null;
    this.dirAuthMiscParams = (additionalAuthParams.getDirAuthMiscParams() != null) ? new DirectoryAuthorizationMiscParams(additionalAuthParams.getDirAuthMiscParams()) : null;
  }

  public IWAConfig getIwaConfig() {
    return iwaConfig;
  }

  public DirectoryAuthorizationMiscParams getDirAuthMiscParams() {
    return dirAuthMiscParams;
  }

}
