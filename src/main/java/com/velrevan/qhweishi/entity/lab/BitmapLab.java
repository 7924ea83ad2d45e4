/*
 * Keeps one app-wide list of Bitmaps, created lazily by getBitmaps. setBitmaps appends only while
 * that list exists, so after clearBitmaps any added bitmaps are dropped until getBitmaps runs
 * again.
 */
package com.velrevan.qhweishi.entity.lab;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapLab {
    private static List<Bitmap> sBitmaps;

    public static List<Bitmap> getBitmaps() {
        if (sBitmaps == null) {
            sBitmaps = new ArrayList<>();
        }
        return sBitmaps;
    }

    public static void setBitmaps(Bitmap bitmap) {
        if (sBitmaps != null) {
            sBitmaps.add(bitmap);
        }
    }

    public static void clearBitmaps() {
        sBitmaps = null;
    }
}
