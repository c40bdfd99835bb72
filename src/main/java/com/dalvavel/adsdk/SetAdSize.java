/*
 * Describes an ad slot by two integer dimensions and maps it to an AdMob AdSize. The predefined
 * constants cover common slot sizes, and callers can build their own. getAdmobSize converts both
 * dimensions to dp through convertPixelsToDp, then picks the first AdMob size that matches by
 * width threshold or exact width and height pair, falling back to SMART_BANNER.
 */
package com.dalvavel.adsdk;

import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.ads.AdSize;

public class SetAdSize {

    public static final SetAdSize TOWER_LARGE = new SetAdSize(728, 90);
    public static final SetAdSize TOWER = new SetAdSize(468, 60);

    public static final SetAdSize XX_LARGE_HIGH = new SetAdSize(320, 75);
    public static final SetAdSize XX_LARGE = new SetAdSize(320, 50);
    public static final SetAdSize X_LARGE = new SetAdSize(300, 50);
    public static final SetAdSize X_LARGE_HIGH = new SetAdSize(300, 75);

    public static final SetAdSize LARGE = new SetAdSize(216, 36);
    public static final SetAdSize LARGE_HIGH = new SetAdSize(216, 54);

    public static final SetAdSize MEDIUM = new SetAdSize(168, 28);
    public static final SetAdSize MEDIUM_HIGH = new SetAdSize(168, 42);

    public static final SetAdSize SMALL = new SetAdSize(120, 20);
    public static final SetAdSize SMALL_HIGH = new SetAdSize(120, 30);

    public static final SetAdSize HANDLE = new SetAdSize(50, 50);

    private int portraitWidth;
    private int landscapeHeight;


    /**
     * The second argument is stored as landscapeHeight, and no range check is made, so zero or
     * negative values pass through unchanged.
     */
    public SetAdSize(int portraitWidth, int landscapeWidth) {
        this.portraitWidth = portraitWidth;
        this.landscapeHeight = landscapeWidth;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public int getPortraitWidth() {
        return portraitWidth;
    }

    public AdSize getAdmobSize() {

        AdSize adMobSize;
        float width = SetAdSize.convertPixelsToDp(this.portraitWidth);
        float height = convertPixelsToDp(this.landscapeHeight);

        Log.i("Dalvavel", "Requesting ad width " + width);

        // Width thresholds are checked before any height, so a width of 468 dp or more picks a
        // size whatever the height is. For example, TOWER_LARGE (728, 90) stays 728 at density 1.0
        // and gets LEADERBOARD, but at density 2.0 it becomes 364 by 45 and ends in SMART_BANNER.
        if (width >= 728) { // Leaderboard

            Log.i("Dalvavel", "Requesting admob ad width IAB_LEADERBOARD " + AdSize.LEADERBOARD.getWidth());
            adMobSize = AdSize.LEADERBOARD;

        } else if (width >= 468) { // Full banner

            Log.i("Dalvavel", "Requesting admob width IAB_BANNER " + AdSize.FULL_BANNER.getWidth());
            adMobSize = AdSize.FULL_BANNER;

        } else if (width == 320 && height == 50) {

            Log.i("Dalvavel", "Requesting admob width BANNER " + AdSize.BANNER.getWidth());
            adMobSize = AdSize.BANNER;

        } else if (width == 320 && height == 100) {

            Log.i("Dalvavel", "Requesting admob width BANNER " + AdSize.LARGE_BANNER.getWidth());
            adMobSize = AdSize.LARGE_BANNER;

        } else if (width == 300 && height == 250) { // Medium Rectangle

            Log.i("Dalvavel", "Requesting admob width BANNER " + AdSize.MEDIUM_RECTANGLE.getWidth());
            adMobSize = AdSize.MEDIUM_RECTANGLE;

        } else { // Smart Banner

            Log.i("Dalvavel", "Requesting ad width SMART_BANNER " + AdSize.SMART_BANNER.getWidth());
            adMobSize = AdSize.SMART_BANNER;
        }

        return adMobSize;
    }

    /**
     * Reads the system-wide display metrics rather than those of a Context, so a density of 1.5
     * turns 300 into 200.
     */
    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
