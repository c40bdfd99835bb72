// Stand-in for AdMob's AdView: an empty frame that "loads" when it has an ad unit id and reports the result
// to its listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored here; AdMob's AdView keeps the size.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports synchronously; AdMob loads over the network.
     */
    public void loadAd(AdRequest request) {
        if (adListener == null) {
            return;
        }
        if (adUnitId != null && !adUnitId.isEmpty()) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
