package com.tencent.mapsdk.raster.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the Tencent raster map's marker image: a drawable resource, decoded when first drawn,
 * or none, for the default marker (drawn as a dot).
 */
public class BitmapDescriptor {
    private final int resId;
    private Bitmap bitmap;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** The image, or null for the default marker or a resource that does not decode. */
    Bitmap bitmap(Resources res) {
        if (bitmap == null && resId != 0) {
            bitmap = BitmapFactory.decodeResource(res, resId);
        }
        return bitmap;
    }
}
