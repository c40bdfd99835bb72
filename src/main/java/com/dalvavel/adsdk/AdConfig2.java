package com.dalvavel.adsdk;

/**
 * The placement a display asks the ad server for: its hash, the ad size and the request options.
 */
class AdConfig2 {
    private final String placementId;
    private final SetAdSize adSize;
    private final boolean sendNumber;
    private final boolean sendCellId;
    private final boolean debug;
    private final boolean adMobTestMode;

    AdConfig2(String placementId, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debug, boolean adMobTestMode) {
        this.placementId = placementId;
        this.adSize = adSize;
        this.sendNumber = sendNumber;
        this.sendCellId = sendCellId;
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
