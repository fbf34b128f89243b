package com.tencent.tencentmap.mapsdk.map;

/**
 * Stand-in for the Tencent raster map's UI settings. The app only fetches them and sets nothing: the
 * stand-in map always pans by dragging and zooms by pinching, so there is nothing to set.
 */
public class UiSettings {
}
