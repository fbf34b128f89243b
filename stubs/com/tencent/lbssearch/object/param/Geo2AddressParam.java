package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

/** Stand-in for the Tencent search SDK's reverse-geocoding query: a point, and whether to list places near it. */
public class Geo2AddressParam {
    public Location location;
    public boolean poi;

    public Geo2AddressParam location(Location location) {
        this.location = location;
        return this;
    }

    public Geo2AddressParam get_poi(boolean poi) {
        this.poi = poi;
        return this;
    }
}
