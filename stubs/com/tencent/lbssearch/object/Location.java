package com.tencent.lbssearch.object;

/** Stand-in for the Tencent search SDK's point, filled by a chain of calls. */
public class Location {
    public float lat;
    public float lng;

    public Location lat(float lat) {
        this.lat = lat;
        return this;
    }

    public Location lng(float lng) {
        this.lng = lng;
        return this;
    }
}
