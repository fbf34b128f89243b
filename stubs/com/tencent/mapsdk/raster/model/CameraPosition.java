package com.tencent.mapsdk.raster.model;

/** Stand-in for the Tencent raster map's camera, as its change listener sees it: the zoom level. */
public class CameraPosition {
    private final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }
}
