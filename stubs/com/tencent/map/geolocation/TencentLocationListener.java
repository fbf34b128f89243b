package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's listener: receives each fix ({@code error} 0) or a failure
 * (non-zero {@code error} with a reason) from {@link TencentLocationManager}.
 */
public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
