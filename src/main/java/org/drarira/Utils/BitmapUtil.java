/*
 * Shrinks pictures before upload: getSmallBitmap decodes a downsampled bitmap, and
 * compressBmpToFile writes a bitmap out as JPEG.
 */
package org.drarira.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前的图片压缩
 */
public class BitmapUtil {

    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /** 按 480x800 以内的尺寸读取图片; 读不了时为 null */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while halving once more would still leave the width at least 480 or
        // the height at least 800. For 4000x3000: 2000 ≥ 480 gives 2, 1000 ≥ 480 gives 4, 500 ≥
        // 480 gives 8, then 250 and 187 both fail, so the decode is about 500x375. If the first
        // pass fails, outWidth is -1 and the sample stays 1.
        while (options.outWidth / (sample * 2) >= MAX_WIDTH || options.outHeight / (sample * 2) >= MAX_HEIGHT) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 以 JPEG (质量 80) 写入文件 */
    public static void compressBmpToFile(Bitmap bmp, File file) {
        // null is ignored so a failed getSmallBitmap can be passed in directly; an IOException is
        // only logged, so callers cannot tell whether the file was written.
        if (bmp == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            MyLog.e("BitmapUtil", e.toString());
        }
    }
}
