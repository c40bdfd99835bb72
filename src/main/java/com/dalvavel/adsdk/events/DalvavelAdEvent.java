/*
 * Carries the object that raised an ad display event, along with the ad's current and previous
 * sizes. The single-argument constructor leaves both sizes at (-1, -1), so the getters never
 * return null.
 */
package com.dalvavel.adsdk.events;

import android.graphics.Point;
import android.support.annotation.NonNull;

public class DalvavelAdEvent {

    private Object source;
    private Point currentAdSize = new Point(-1, -1);
    private Point previousAdSize = new Point(-1, -1);

    public DalvavelAdEvent(@NonNull Object sender) {
        source = sender;
    }

    /**
     * The Point references are stored as given, so a later change by the caller shows through the
     * getters.
     */
    public DalvavelAdEvent(@NonNull Object sender, @NonNull Point currentAdSize, @NonNull Point oldAdSize) {
        this.source = sender;
        this.currentAdSize = currentAdSize;
        this.previousAdSize = oldAdSize;
    }

    @NonNull
    public Object getSource() {
        return source;
    }

    @NonNull
    public Point getCurrentAdSize() {
        return currentAdSize;
    }

    @NonNull
    public Point getPreviousAdSize() {
        return previousAdSize;
    }
}
