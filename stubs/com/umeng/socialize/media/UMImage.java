package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the Umeng share SDK's picture, from a bitmap or a web address. The share stand-in
 * hands text to Android's share sheet, which carries no picture, so nothing is kept of it.
 */
public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, String url) {
    }
}
