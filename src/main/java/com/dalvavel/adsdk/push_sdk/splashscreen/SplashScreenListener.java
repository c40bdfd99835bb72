/*
 * Declares the two callbacks that a VpSplashScreen load ends in: one for a loaded screen and one
 * that carries the DalvavelError.
 */
package com.dalvavel.adsdk.push_sdk.splashscreen;

import com.dalvavel.adsdk.DalvavelError;

/**
 * Receives the outcome of loading a push splash screen ad.
 */
public interface SplashScreenListener {
    void onSplashScreenLoaded(VpSplashScreen splashScreen);

    void onSplashScreenError(VpSplashScreen splashScreen, DalvavelError error);
}
