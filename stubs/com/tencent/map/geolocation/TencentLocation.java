package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's fix: a position and, when asked for, its administrative
 * area. Parts that are not known are empty strings, never null.
 */
public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final double latitude;
    private final double longitude;
    private final String province;
    private final String city;
    private final String district;
    private final String streetNo;

    TencentLocation(double latitude, double longitude, String province, String city, String district,
                    String streetNo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.district = district;
        this.streetNo = streetNo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    /** Towns and villages are below what this device knows, so both are always empty. */
    public String getTown() {
        return "";
    }

    public String getVillage() {
        return "";
    }

    public String getStreetNo() {
        return streetNo;
    }
}
