package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's request: how often fixes come and whether they carry the
 * administrative area (province, city, district).
 */
public class TencentLocationRequest {
    /** Fixes carry the province, city and district. Lower levels give the position only. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    int level;
    long interval = 10000;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int level) {
        this.level = level;
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
