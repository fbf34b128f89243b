package com.tencent.tencentmap.mapsdk.map;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent raster map's controller: keeps the camera (centre and zoom) and the markers
 * that its {@link MapView} draws, projects between degrees and view pixels (Web Mercator, 256-dp tiles)
 * and holds the listeners that the view calls on taps and camera changes.
 */
public class TencentMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    double centerLat = 39.9087;
    double centerLon = 116.3975;
    float zoom = 10;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    private OnMapCameraChangeListener cameraListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cameraSettled = new Runnable() {
        @Override
        public void run() {
            cameraChanged(true);
        }
    };

    TencentMap(MapView view) {
        this.view = view;
    }

    public void setCenter(LatLng center) {
        centerLat = center.getLatitude();
        centerLon = center.getLongitude();
        settleLater();
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        settleLater();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** A camera set by code is reported once, on the main looper, after the caller's changes. */
    private void settleLater() {
        view.invalidate();
        handler.removeCallbacks(cameraSettled);
        handler.post(cameraSettled);
    }

    void cameraChanged(boolean finished) {
        view.invalidate();
        if (cameraListener != null) {
            CameraPosition position = new CameraPosition(zoom);
            cameraListener.onCameraChange(position);
            if (finished) {
                cameraListener.onCameraChangeFinish(position);
            }
        }
    }

    /** Size of the whole world in view pixels at the current zoom. */
    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double worldX(double lon) {
        return (lon + 180) / 360;
    }

    private static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** View x and y of a point. */
    float[] toScreen(LatLng p) {
        double size = worldSize();
        return new float[]{
                (float) ((worldX(p.getLongitude()) - worldX(centerLon)) * size + view.getWidth() / 2.0),
                (float) ((worldY(p.getLatitude()) - worldY(centerLat)) * size + view.getHeight() / 2.0)};
    }

    /** The point under view x and y. */
    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(centerLon) + (x - view.getWidth() / 2.0) / size;
        double wy = worldY(centerLat) + (y - view.getHeight() / 2.0) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    /** Moves the centre to the point now under view x and y. */
    void centerOn(float x, float y) {
        LatLng c = fromScreen(x, y);
        centerLat = c.getLatitude();
        centerLon = c.getLongitude();
    }
}
