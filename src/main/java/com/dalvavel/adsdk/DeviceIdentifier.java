package com.dalvavel.adsdk;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This is used to read the advertising id and to determine if the user has limited ad tracking.
 * Google Play Services is tried first.
 */
public class DeviceIdentifier {
    /**
     * Methods of the google play services library, looked up by reflection
     * so the library is not a requirement
     */
    private static Method getAdvertisingIdInfoMethod, isLimitAdTrackingEnabledMethod, getIdMethod;

    /**
     * This method uses reflection to look up the AdvertisingIdClient methods,
     * so that the google play services dependency is not a condition for the build.
     */
    private static void loadReflectionMethods() {
        // Runs on every call, so the lookup is repeated each time. A missing class or method
        // leaves the lookups null, and callers only use them when all three are set.
        try {
            Class<?> adIdClientClass, adIdClientInfoClass;

            adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            adIdClientInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");

            getAdvertisingIdInfoMethod = adIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);

            getIdMethod = adIdClientInfoClass.getMethod("getId");
            isLimitAdTrackingEnabledMethod = adIdClientInfoClass.getMethod("isLimitAdTrackingEnabled");

        } catch (ClassNotFoundException e) {
            if (AdUtils.debugEnabled)
                Log.v("Dalvavel", "PlayServices:Identity not found.");

            getAdvertisingIdInfoMethod = null;
            isLimitAdTrackingEnabledMethod = null;

        } catch (Exception x) {
            if (AdUtils.debugEnabled)
                Log.v("Dalvavel", "Can't access AdvertisingIdClient: " + x.getMessage());

            getAdvertisingIdInfoMethod = null;
            isLimitAdTrackingEnabledMethod = null;
        }
    }

    /**
     * Gets the advertising id via reflection from google library if available
     * and ad tracking is not limited.
     * Otherwise uses the stored device UUID, or generates a random UUID and stores it.
     *
     * @param ctx android context
     * @return the advertising id or a device UUID
     */
    public static String getAdvertisingId(Context ctx) {
        // Any exception, including ones thrown inside the invoked methods and wrapped in
        // InvocationTargetException, falls through to the stored UUID. Play Services throws when
        // getAdvertisingIdInfo is called on the main thread, so such calls end up there as well.
        try {
            loadReflectionMethods();

            if (getAdvertisingIdInfoMethod != null &&
                    isLimitAdTrackingEnabledMethod != null &&
                    getIdMethod != null) {

                // Reflectively invokes: AdvertisingIdClient.getAdvertisingIdInfo(this);
                Object adIdClientInfo = getAdvertisingIdInfoMethod.invoke(null, ctx.getApplicationContext());

                // A null info object, a null limit flag (which fails the unboxing) or limited
                // tracking all lead to the fallback id, so with tracking limited the advertising
                // id is never returned.
                if (adIdClientInfo != null) {

                    // Reflectively invokes: adIdClientInfo.isLimitAdTrackingEnabled();
                    Boolean limitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod.invoke(adIdClientInfo);

                    // Reflectively invokes: adIdClientInfo.getId();
                    String advertIdValue = (String) getIdMethod.invoke(adIdClientInfo);

                    if (!limitAdTrackingEnabled) {
                        return advertIdValue;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        String fallbackId = DeviceUUIDManager.getUUID(ctx); // use the stored device UUID
        // A null or empty stored value is replaced by a new random UUID, which is saved before it
        // is returned.
        if (fallbackId == null || fallbackId.equals("")) {
            fallbackId = UUID.randomUUID().toString(); // last resort, a random id
            DeviceUUIDManager.saveUUID(ctx, fallbackId); // store it to use it again
        }
        return fallbackId;
    }

    /**
     * Gets the user's preference for limiting ad tracking from the google play service library.
     * If it's not available, we don't know if the user feels this way or not.
     * Values returned are true or false if the library is available, else null.
     *
     * @param ctx android context
     * @return true or false, or null if unknown
     */
    public static Boolean getLimitAdTracking(Context ctx) {
        // Any failure, including a missing library or a null info object, gives null rather than
        // false.
        try {
            loadReflectionMethods();

            if (getAdvertisingIdInfoMethod != null &&
                    isLimitAdTrackingEnabledMethod != null &&
                    getIdMethod != null) {

                // Reflectively invokes: AdvertisingIdClient.getAdvertisingIdInfo(this);
                Object adIdClientInfo = getAdvertisingIdInfoMethod.invoke(null, ctx.getApplicationContext());

                // Reflectively invokes: adIdClientInfo.isLimitAdTrackingEnabled();
                return (Boolean) isLimitAdTrackingEnabledMethod.invoke(adIdClientInfo);
            }
        } catch (Exception ignore) {
        }

        return null;
    }
}
