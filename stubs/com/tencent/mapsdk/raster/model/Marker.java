package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Tencent raster map's marker: one point on a map view, drawn as its icon (or a red
 * dot) with its title beside it, and in a white box with the snippet while its info window is shown.
 */
public class Marker {
    private final MarkerOptions options;
    private final List<Marker> shownOn;
    private final View view;
    private boolean infoWindow;

    /** A marker of {@code view}, which draws the markers of {@code shownOn}. */
    public Marker(MarkerOptions options, List<Marker> shownOn, View view) {
        this.options = options;
        this.shownOn = shownOn;
        this.view = view;
    }

    public void remove() {
        shownOn.remove(this);
        view.invalidate();
    }

    public void showInfoWindow() {
        infoWindow = true;
        view.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
        view.invalidate();
    }

    public Object getTag() {
        return options.tag;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return options.title;
    }

    public boolean isDraggable() {
        return options.draggable;
    }

    /** Whether view (x, y) falls on this marker when drawn with its anchor at (atX, atY), give or take a finger. */
    public boolean contains(float atX, float atY, float x, float y) {
        RectF r = bounds(atX, atY);
        float slop = 8 * view.getResources().getDisplayMetrics().density;
        return x >= r.left - slop && x <= r.right + slop && y >= r.top - slop && y <= r.bottom + slop;
    }

    /** Where the icon (or dot) lies when the anchor is at (x, y). */
    private RectF bounds(float x, float y) {
        Bitmap icon = options.icon == null ? null : options.icon.bitmap(view.getResources());
        if (icon == null) {
            float r = 8 * view.getResources().getDisplayMetrics().density;
            return new RectF(x - r, y - r, x + r, y + r);
        }
        float left = x - options.anchorU * icon.getWidth(), top = y - options.anchorV * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** Draws the marker with its anchor at (x, y). */
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        float d = view.getResources().getDisplayMetrics().density;
        RectF bounds = bounds(x, y);
        Bitmap icon = options.icon == null ? null : options.icon.bitmap(view.getResources());
        if (icon != null) {
            canvas.drawBitmap(icon, bounds.left, bounds.top, null);
        } else {
            paint.setColor(Color.RED);
            canvas.drawOval(bounds, paint);
        }
        String title = options.title == null ? "" : options.title;
        paint.setTextSize(12 * d);
        paint.setColor(Color.BLACK);
        if (infoWindow) {
            String snippet = options.snippet == null ? "" : options.snippet;
            float w = Math.max(paint.measureText(title), paint.measureText(snippet)) + 8 * d;
            RectF box = new RectF(x - w / 2, bounds.top - 40 * d, x + w / 2, bounds.top - 4 * d);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, box.left + 4 * d, box.top + 15 * d, paint);
            canvas.drawText(snippet, box.left + 4 * d, box.top + 31 * d, paint);
        } else if (title.length() > 0) {
            canvas.drawText(title, bounds.right + 2 * d, bounds.centerY() + 4 * d, paint);
        }
    }
}
