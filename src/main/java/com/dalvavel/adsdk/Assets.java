/*
 * Decodes the SDK's bundled PNG button images from class resources on every call, with no caching,
 * and hands them out as bitmaps or, for the close button, as a drawable.
 */
package com.dalvavel.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's button images, shipped as PNG files beside this class.
 */
public class Assets {

    public static Drawable closeButtonDrawable() {
        return new BitmapDrawable(loadBitmap("close.png"));
    }

    public static Bitmap navBackButtonBitmap() {
        return loadBitmap("nav_back.png");
    }

    public static Bitmap navNextButtonBitmap() {
        return loadBitmap("nav_next.png");
    }

    public static Bitmap navRefreshButtonBitmap() {
        return loadBitmap("nav_refresh.png");
    }

    public static Bitmap navOpenBrowserButtonBitmap() {
        return loadBitmap("nav_open_browser.png");
    }

    private static Bitmap loadBitmap(String name) {
        // A name without a leading slash is resolved in this class's package, so close.png must
        // sit beside Assets.
        InputStream in = Assets.class.getResourceAsStream(name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws, and a failed close is ignored.
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
