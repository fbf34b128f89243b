package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.mapsdk.raster.model.Marker;

/**
 * Stand-in for the Tencent raster map view, as a plain renderer: a light background with the markers
 * of its {@link TencentMap} at their projected positions. A tap on a marker goes to the marker click
 * listener, a tap elsewhere to the map click listener with the point under the finger; dragging pans
 * (or moves a draggable marker that the finger starts on) and pinching zooms, both reported to the
 * camera change listener. It loads no tiles and runs nothing in the background, so the lifecycle
 * calls have nothing to pause; onDestroy drops the markers and listeners.
 */
public class MapView extends View {
    private final TencentMap map = new TencentMap(this);
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaler;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moved, scaled;
    private Marker dragged;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.zoom = Math.max(1, Math.min(20, map.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2))));
                scaled = true;
                map.cameraChanged(false);
                return true;
            }
        });
    }

    public TencentMap getMap() {
        return map;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.markers.clear();
        map.mapClickListener = null;
        map.markerClickListener = null;
        map.setOnMapCameraChangeListener(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0));
        for (Marker m : map.markers) {
            float[] p = map.toScreen(m.getPosition());
            m.draw(canvas, p[0], p[1], paint);
        }
    }

    /** The topmost marker drawn at (x, y), or null. */
    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            float[] p = map.toScreen(m.getPosition());
            if (m.contains(p[0], p[1], x, y)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = scaled = false;
                Marker hit = markerAt(x, y);
                dragged = hit != null && hit.isDraggable() ? hit : null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                }
                if (moved && !scaled && e.getPointerCount() == 1) {
                    if (dragged != null) {
                        dragged.setPosition(map.fromScreen(x, y));
                    } else {
                        map.centerOn(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
                        map.cameraChanged(false);
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (scaled) {
                    map.zoom = Math.round(map.zoom);
                    map.cameraChanged(true);
                } else if (moved) {
                    if (dragged == null) {
                        map.cameraChanged(true);
                    }
                } else {
                    tap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                if (marker.getTitle() != null) {
                    marker.showInfoWindow();
                }
            }
        } else if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.fromScreen(x, y));
        }
    }
}
