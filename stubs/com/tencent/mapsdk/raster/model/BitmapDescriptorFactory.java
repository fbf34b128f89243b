package com.tencent.mapsdk.raster.model;

/** Stand-in for the Tencent raster map's marker image factory. */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(0);
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
