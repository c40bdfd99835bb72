/*
 * Bundles the settings one placement is loaded with into an immutable value: AdDownloaderManager
 * reads its id and DalvavelSplashScreen its ad size.
 */
package com.dalvavel.adsdk;

/**
 * The placement a display asks the ad server for: its hash, the ad size and the request options.
 * The phone number and cell id options are taken but not sent: the ad request carries neither.
 */
class AdPlacement {
    private final String placementId;
    private final SetAdSize adSize;
    /**
     * Kept for isDebug; the splash screen passes its own debug flag to the downloader separately.
     */
    private final boolean debug;
    private final boolean adMobTestMode;

    AdPlacement(String placementId, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debug, boolean adMobTestMode) {
        this.placementId = placementId;
        this.adSize = adSize;
        this.debug = debug;
        this.adMobTestMode = adMobTestMode;
    }

    public String getPlacementId() {
        return placementId;
    }

    public SetAdSize getAdSize() {
        return adSize;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * AdMob requests get extra options only in test mode.
     */
    public boolean hasRequestOptions() {
        return adMobTestMode;
    }
}
