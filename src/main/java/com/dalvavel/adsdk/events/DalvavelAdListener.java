/*
 * Callbacks that receive a DalvavelAdEvent when an ad is added to or removed from display.
 */
package com.dalvavel.adsdk.events;

import android.support.annotation.NonNull;

public interface DalvavelAdListener {
    void onAddToDisplay(@NonNull DalvavelAdEvent event);
    void onRemoveFromDisplay(@NonNull DalvavelAdEvent event);
}
