package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Tencent location SDK's manager, as a device: every {@code interval} ms, on the main
 * looper, it reports the position that the system property {@code drarira.location} gives
 * ("lat,lon" or "lat,lon,province,city,district"), else Android's last known location (GPS, then
 * network); with neither it reports an error. The administrative area comes from the property, else
 * from Android's Geocoder, else stays empty.
 */
public class TencentLocationManager {
    public static final int COORDINATE_TYPE_GCJ02 = 1;
    /** Reported when neither the property nor Android has a position. */
    private static final int ERROR_NO_POSITION = 404;

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> tasks = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /**
     * Positions are reported in the frame they come in: the property's as written, Android's as
     * WGS-84. No shift to another frame is made.
     */
    public void setCoordinateType(int type) {
    }

    /** Starts reporting to {@code listener}, replacing an earlier request of the same listener. */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                report(request, listener);
                if (tasks.get(listener) == this) {
                    handler.postDelayed(this, request.interval);
                }
            }
        };
        tasks.put(listener, task);
        handler.post(task);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable task = tasks.remove(listener);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    private void report(TencentLocationRequest request, TencentLocationListener listener) {
        String[] parts = System.getProperty("drarira.location", "").split(",");
        double lat;
        double lon;
        if (parts.length >= 2) {
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
        } else {
            Location last = lastKnown(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = lastKnown(LocationManager.NETWORK_PROVIDER);
            }
            if (last == null) {
                listener.onLocationChanged(null, ERROR_NO_POSITION,
                        "no position: drarira.location is not set and Android has no last known location");
                return;
            }
            lat = last.getLatitude();
            lon = last.getLongitude();
        }
        String[] area = {"", "", "", ""};
        if (request.level >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA) {
            if (parts.length >= 5) {
                for (int i = 0; i < 3; i++) {
                    area[i] = parts[2 + i].trim();
                }
            } else {
                geocode(lat, lon, area);
            }
        }
        listener.onLocationChanged(new TencentLocation(lat, lon, area[0], area[1], area[2], area[3]),
                TencentLocation.ERROR_OK, "OK");
    }

    private Location lastKnown(String provider) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm == null ? null : lm.getLastKnownLocation(provider);
        } catch (RuntimeException e) { // no permission or no such provider
            return null;
        }
    }

    /** Fills province, city, district and street with number from Android's Geocoder, if it has one. */
    private void geocode(double lat, double lon, String[] area) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lon, 1);
            if (found == null || found.isEmpty()) {
                return;
            }
            Address a = found.get(0);
            String[] got = {a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(),
                    a.getSubThoroughfare()};
            for (int i = 0; i < 4; i++) {
                area[i] = got[i] == null ? "" : got[i];
            }
            if (got[4] != null) {
                area[3] += got[4];
            }
        } catch (Exception e) { // no network or no backend: the area stays empty
        }
    }
}
