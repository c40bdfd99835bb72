package com.dalvavel.adsdk;

import android.support.annotation.NonNull;

/**
 * Receives the outcome of a DalvavelSplashScreen ad request: success, or a DalvavelError
 * describing why the load failed.
 */
public interface DalvavelSplashScreenListener {
    /**
     * Called when a splash screen successfully received advertising.
     *
     * @param dalvavelSplashScreen splash screen which got advertising
     */
    void onLoadRequestComplete(@NonNull DalvavelSplashScreen dalvavelSplashScreen);

    /**
     * Called when a splash screen failed to receive advertising.
     *
     * @param dalvavelSplashScreen splash screen which failed to receive an ad
     * @param error Dalvavel error to handle
     */
    void onLoadRequestError(@NonNull DalvavelSplashScreen dalvavelSplashScreen, @NonNull DalvavelError error);

}
