/*
 * Mutable pair of a numeric home location id and its name. Until set, the id is 0 and the name is
 * null, and toString prints both.
 */
package com.jaltatia.cas.drs.common;

public class SMGRHomeLocation {
	
    private long homeLocationId;
    private String homeLocationName;
    public long getHomeLocationId() {
        return homeLocationId;
    }
    public void setHomeLocationId(long homeLocationId) {
        this.homeLocationId = homeLocationId;
    }
    public String getHomeLocationName() {
        return homeLocationName;
    }
    public void setHomeLocationName(String homeLocationName) {
        this.homeLocationName = homeLocationName;
    }

    @Override
    public String toString() {
        return "SMGRHomeLocation [homeLocationId=" + homeLocationId
                + ", homeLocationName=" + homeLocationName + "]";
    }
}
