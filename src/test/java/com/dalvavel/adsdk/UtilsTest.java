/*
 * Tests Utils' clear helpers against a filled BitmapCache and DatabaseHelper store, and its
 * permission requests. Each clear is checked on its own: the cache-only clear must leave the
 * stored splash, and clearAll must empty both after a refill. The permission helpers ask only for
 * permissions not yet granted, in a fixed order, with the caller's request code.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Any code works; requested() checks that the helpers pass it through unchanged.
     */
    private static final int CODE = 7;
    /**
     * Used only as the cache key for the test bitmap.
     */
    private static final String BANNER = "http://ads.adkit.example/img/banner-portrait.png";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clearsTheBitmapCacheTheStoreOrBoth() {
        fillCacheAndStore();
        Utils.forceClearBitmapCache(app, false);
        assertNull(BitmapCache.loadBitmap(app, BANNER, false));
        assertNotNull(DatabaseHelper.getInstance(app).getSplashScreen("splash"));

        Utils.forceClearStore(app, false);
        assertNull(DatabaseHelper.getInstance(app).getSplashScreen("splash"));

        fillCacheAndStore();
        Utils.forceClearAll(app, false);
        assertNull(BitmapCache.loadBitmap(app, BANNER, false));
        assertNull(DatabaseHelper.getInstance(app).getSplashScreen("splash"));
    }

    @Test
    public void asksForPhoneStateOnlyWhenNotGranted() {
        // Arrays compare in order, so requestAllPermissions must list coarse location before phone
        // state.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, requested(a -> Utils.requestPermissionsForSendPhone(a, CODE)));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                requested(a -> Utils.requestAllPermissions(a, CODE)));

        // Granted on the application, so activities built after this see phone state as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Null means no request was made at all, not an empty one.
        assertNull(requested(a -> Utils.requestPermissionsForSendPhone(a, CODE)));
        // With phone state granted only coarse location is still asked for.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requested(a -> Utils.requestAllPermissions(a, CODE)));
    }

    private void fillCacheAndStore() {
        BitmapCache.saveBitmap(app, BANNER, "Fri, 01 Jan 2100 00:00:00 GMT", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false);
        DatabaseHelper.getInstance(app).saveSplashScreen("splash", new AdLoadOptions().setHash("splash"));
        // Both entries must load back before any clear, so a later null can only come from the
        // clear.
        assertNotNull(BitmapCache.loadBitmap(app, BANNER, false));
        assertNotNull(DatabaseHelper.getInstance(app).getSplashScreen("splash"));
    }

    /** The permissions the call asks a new activity for (with CODE), or null. */
    private static String[] requested(Consumer<Activity> call) {
        // A new activity each time, so a request from an earlier call can't show up as the last
        // one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        call.accept(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return null;
        }
        // Every request that was made must carry CODE.
        assertEquals(CODE, request.requestCode);
        return request.requestedPermissions;
    }
}
